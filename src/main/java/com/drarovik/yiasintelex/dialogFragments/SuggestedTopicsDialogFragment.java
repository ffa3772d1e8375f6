/*
 * Shows a full-screen dialog listing the suggested sessions passed in the SUGGESTED_SESSIONS
 * argument. onCreateView opens the default Realm instance and onDestroy closes it. readRecords
 * runs a Realm query on SuggestedSessions only to decide when to fill the list. The adapter is
 * given the argument list, not the query results.
 */
package com.drarovik.yiasintelex.dialogFragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.adapters.SuggestedTopicAdapter;
import com.drarovik.yiasintelex.models.SuggestedSessions;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class SuggestedTopicsDialogFragment extends DialogFragment {

    private View view;
    private RecyclerView rvSuggestedTopics;
    private SuggestedTopicAdapter suggestedTopicAdapter;
    private Context context;
    private Realm realm;
    /**
     * Starts empty and is replaced by the argument list whenever arguments exist;
     * getParcelableArrayList gives null if the key is absent.
     */
    private ArrayList<SuggestedSessions> suggestedSessionsArrayList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.suggested_tops_dialog, container);
        realm = Realm.getDefaultInstance();
        context = view.getContext();
        Bundle bundle = getArguments();
        if(getArguments() != null){
           suggestedSessionsArrayList =  bundle.getParcelableArrayList("SUGGESTED_SESSIONS");
        }
        readRecords();
        return view;
    }

    @Override
    public void onDestroy() {
        // Closes the instance opened in onCreateView, keeping the open and close paired.
        realm.close();
        super.onDestroy();
    }

    private void readRecords(){
        // The query results are never shown; they only gate the adapter setup below.
        RealmResults<SuggestedSessions> mResult =
                realm.where(SuggestedSessions.class).findAllAsync();

        // load() waits for the asynchronous query to finish, so isLoaded is normally true on the
        // next line.
        mResult.load();

        if(mResult.isLoaded()){

            rvSuggestedTopics = view.findViewById(R.id.rvSuggestedTopics);
            rvSuggestedTopics.setLayoutManager(new LinearLayoutManager(context));
            suggestedTopicAdapter = new SuggestedTopicAdapter(context, suggestedSessionsArrayList);
            rvSuggestedTopics.setAdapter(suggestedTopicAdapter);
        }
    }

    @Override
    public void onResume(){
        Window window = getDialog().getWindow();
        // Unlike the other dialogs here, this one gets a white window background instead of a
        // transparent one.
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public int getTheme(){
        return R.style.full_screen_dialog;
    }
}
