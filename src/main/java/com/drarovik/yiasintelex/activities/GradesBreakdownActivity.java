package com.drarovik.yiasintelex.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.drarovik.yiasintelex.R;
import com.drarovik.yiasintelex.fragments.QuarterFragment;

/**
 * One subject's grade breakdown, a tab per quarter. Started from the report card with the int
 * extras "SUBJECT_ID" and "STUDENT_ID", which each quarter page receives with its "QUARTER".
 */
public class GradesBreakdownActivity extends AppCompatActivity {

    private static final String[] QUARTERS = {"1st", "2nd", "3rd", "4th"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grades_breakdown_activity);
        setTitle("Grades Breakdown");

        int subjectId = getIntent().getIntExtra("SUBJECT_ID", 0);
        int studentId = getIntent().getIntExtra("STUDENT_ID", 0);

        ViewPager viewPager = findViewById(R.id.vpGradesBreakdown);
        viewPager.setOffscreenPageLimit(QUARTERS.length);
        viewPager.setAdapter(new QuartersPagerAdapter(getSupportFragmentManager(), subjectId, studentId));
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    public static class QuartersPagerAdapter extends FragmentPagerAdapter {

        private final int subjectId, studentId;

        public QuartersPagerAdapter(FragmentManager fm, int subjectId, int studentId) {
            super(fm);
            this.subjectId = subjectId;
            this.studentId = studentId;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putInt("SUBJECT_ID", subjectId);
            bundle.putInt("STUDENT_ID", studentId);
            bundle.putString("QUARTER", QUARTERS[position]);
            Fragment fragment = new QuarterFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return QUARTERS.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return QUARTERS[position] + " Quarter";
        }
    }
}
