/*
 * Shows two tabs in a ViewPager, a Subject list and a Free Course list, built by the nested pager
 * adapter and labelled through the TabLayout. The filter menu action opens a dialog. Its result
 * string is stored in status, written into the Subject tab's arguments, and that tab is then
 * detached and reattached so it rebuilds with the new value. The adapter only sees the status held
 * when the activity was created, so later filter choices reach the tab through the fragment
 * manager rather than through the adapter.
 */
package com.drarovik.yiasintelex.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.dialogFragments.FilterCompanyTypesDialogFragment;
import com.drarovik.yiasintelex.fragments.FreeSubjectsListFragment;
import com.drarovik.yiasintelex.fragments.SubjectsListFragment;
import com.drarovik.yiasintelex.interfaces.DialogAlertInterfaces;
import com.drarovik.yiasintelex.utils.Debugger;

public class YourClassesListActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private TabLayout tabLayout;
    private YourClassesPagerAdapter yourClassesPagerAdapter;
    private Context context;
    /**
     * Last status chosen in the filter dialog; it is assigned only in the dialog callback, so the
     * first Subject tab is built with a null status.
     */
    private String status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.your_classes_list_activity);
        context = YourClassesListActivity.this;
        // The adapter keeps its own final copy of status, taken here. The filter dialog hands later
        // changes to the Subject tab itself.
        yourClassesPagerAdapter = new YourClassesPagerAdapter(getSupportFragmentManager(), status);
        tabLayout = findViewById(R.id.tabs);
        mViewPager = findViewById(R.id.vpGradesBreakdown);
        mViewPager.setAdapter(yourClassesPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
        setTitle("Your Classes");
    }

    private void openFilterDialog() {
        FilterCompanyTypesDialogFragment dialog = new FilterCompanyTypesDialogFragment();
        dialog.show(getSupportFragmentManager(), "FILTER");
        dialog.setOnDismissListener(new DialogAlertInterfaces.onDataStringListener() {
            @Override
            public void onComplete(Bundle bundle) {
                // A bundle without a "status" string leaves the current status and the open tabs
                // untouched.
                if (bundle.getString("status") != null) {
                    status = bundle.getString("status");
                    // The Subject tab reads its "status" argument when its view is made.
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if (fragment instanceof SubjectsListFragment) {
                            fragment.getArguments().putString("status", status);
                            // Detaching and reattaching destroys and recreates the fragment's view
                            // without replacing the fragment itself, so the edited arguments take
                            // effect; each matching fragment gets its own committed transaction.
                            getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
                        }
                    }
                }
            }
        });
    }

    @Override

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_billing, menu);
        // The billing menu is shared with other screens; only its update action is hidden here,
        // leaving the filter action that onOptionsItemSelected handles.
        menu.findItem(R.id.action_update).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_filter) {
            openFilterDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment exists yet for a position, so the
     * status passed in reaches a fragment once, at creation; a reused Subject fragment keeps
     * whatever arguments it already has.
     */
    public static class YourClassesPagerAdapter extends FragmentPagerAdapter {

        final String status;

        public YourClassesPagerAdapter(FragmentManager fm, String status) {
            super(fm);
            this.status = status;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // Any position other than 0 or 1 leaves fragment null; getCount keeps the pager to
            // those two positions.
            switch (position) {
                case 0:
                    Bundle bundle = new Bundle();
                    fragment = new SubjectsListFragment();
                    bundle.putString("status",status);
                    Debugger.logD("status "+status);
                    fragment.setArguments(bundle);
                    break;
                case 1:
                    fragment = new FreeSubjectsListFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Subject";
                case 1:
                    return "Free Course";
                default:
                    return null;
            }
        }
    }
}
