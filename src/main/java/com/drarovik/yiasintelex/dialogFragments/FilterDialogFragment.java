/*
 * Collects a status and a date range and returns them in a Bundle when the dialog closes. Two date
 * fields open a DatePickerDialog, and both share one Calendar and one OnDateSetListener. The
 * dateToUpdate tag is set just before a picker opens and tells updateDate which field to write.
 * Cancel and Search only set isSelected and dismiss, and onDismiss reads the spinner choice and
 * the date fields' text into the bundle for the listener from setOnDismissListener.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.interfaces.DialogAlertInterfaces;
import com.drarovik.yiasintelex.utils.Utility;

import java.util.Calendar;
import java.util.Date;

public class FilterDialogFragment extends DialogFragment {

    private Context context;
    private View view;
    private DialogAlertInterfaces.onDataStringListener onDataStringListener;
    private Spinner spnStatus;
    private EditText etDateFrom, etDateTo;
    private Button btnCancel, btnSearch;
    private String selectedStatus;
    private boolean isSelected = false;

    /**
     * Shared by both pickers: reset to the field's current date before a picker opens, then set to
     * the picked day by onDateSetListener.
     */
    private Calendar calendar = Calendar.getInstance();
    private DatePickerDialog.OnDateSetListener onDateSetListener;
    private Date dateTo, dateFrom;
    /**
     * Either DATE-FROM or DATE-TO. It must be set before a picker opens, since updateDate switches
     * on it.
     */
    private String dateToUpdate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.filter_dialog, container, false);
        context = view.getContext();
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        initializeUI();

        return view;
    }

    private void initializeUI() {
        btnCancel = view.findViewById(R.id.btnCancel);
        btnSearch = view.findViewById(R.id.btnSearch);
        spnStatus = view.findViewById(R.id.spnStatus);
        etDateFrom = view.findViewById(R.id.et_date_from);
        etDateTo = view.findViewById(R.id.et_date_to);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSelected = false;
                dismiss();
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSelected = true;
                dismiss();
            }
        });

        spnStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedStatus = (String) parent.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months start at 0, like Calendar.MONTH, so they pass straight
                // through: 5 March arrives as month 2. The time of day is kept from the previous
                // value.
                calendar.set(year, month, dayOfMonth);
                updateDate();
            }
        };

        etDateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard that a tap on the text field could raise before the
                // picker opens.
                hideKeyboard();

                dateToUpdate = "DATE-FROM";
                // Starting from dateFrom makes the picker show the last chosen start date, or
                // today before any pick.
                calendar.setTime(dateFrom);
                new DatePickerDialog(context, onDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        etDateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();

                dateToUpdate = "DATE-TO";
                calendar.setTime(dateTo);
                new DatePickerDialog(context, onDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Seeds both dates with the current moment so the first picker opens on today and setTime
        // is never given null.
        Date date = calendar.getTime();
        dateTo = date;
        dateFrom = date;
        calendar.setTime(date);
    }

    private void setDefaultDate() {
        // Moves today to the first day of the month, e.g. the 17th becomes the 1st, keeping the
        // time of day; the end of the range is now.
        Calendar beginCalendar = Calendar.getInstance();
        beginCalendar.set(Calendar.DAY_OF_MONTH, beginCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        dateFrom = beginCalendar.getTime();

        dateTo = Calendar.getInstance().getTime();

        etDateFrom.setText(Utility.convertDatetoStringDate(dateFrom));
        etDateTo.setText(Utility.convertDatetoStringDate(dateTo));
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void setOnDismissListener(DialogAlertInterfaces.onDataStringListener onDismissListener) {
        this.onDataStringListener = onDismissListener;
    }

    private void updateDate() {
        // Only the field named by dateToUpdate changes. calendar.getTime returns a new Date each
        // call, so dateFrom and dateTo don't follow later calendar changes.
        switch (dateToUpdate){
            case "DATE-FROM":
                dateFrom = calendar.getTime();

                etDateFrom.setText(Utility.convertDatetoStringDate(dateFrom));
                break;
            case "DATE-TO":
                dateTo = calendar.getTime();

                etDateTo.setText(Utility.convertDatetoStringDate(dateTo));
                break;
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        Bundle bundle = new Bundle();

        // Only Search sets the flag, so Cancel or any other dismissal passes an empty bundle.
        if (isSelected) {
            bundle.putString("status", selectedStatus);

            // Dates are sent as the text shown in the fields, formatted by
            // Utility.convertDatetoStringDate when they were set, not as the Date fields.
            bundle.putString("date_from", etDateFrom.getText().toString());
            bundle.putString("date_to", etDateTo.getText().toString());
        }
        if (onDataStringListener != null) {
            onDataStringListener.onComplete(bundle);
        }
    }

    @Override
    public void onResume() {
        // On every resume, before super.onResume, the window gets a transparent background, full
        // width, a height fitted to the content and centered gravity.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public int getTheme() {
        return R.style.full_screen_dialog;
    }
}
