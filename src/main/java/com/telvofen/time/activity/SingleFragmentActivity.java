package com.telvofen.time.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.telvofen.time.R;

/**
 * Shows one screen of the app: the "fragment" extra names the Fragment class, and all the extras
 * become its arguments. Screens and widgets start it; the fragment sits in R.id.fragment, under
 * the toolbar and the tab strip (tabs_layout) that some screens fill.
 */
public class SingleFragmentActivity extends BaseActivity {

    public static final String ARG_FRAGMENT = "fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainscreen_single_fragment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        circularProgressBar = findViewById(R.id.circular_pb);
        enableColorForStatus(R.id.main_container);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // The extra must hold a Class. Its name is used both to build the fragment and as its
            // tag.
            Class<?> fragmentClass = (Class<?>) getIntent().getSerializableExtra(ARG_FRAGMENT);
            // The fragment factory needs a public no-argument constructor on the class.
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), fragmentClass.getName());
            // The arguments are the whole extras bundle, including the "fragment" extra itself.
            fragment.setArguments(getIntent().getExtras());
            // The class name as tag lets findFragmentByTag find this fragment again after
            // recreation.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment, fragmentClass.getName()).commit();
        }
    }

    /**
     * The up arrow acts as back: it leaves a screen the fragment pushed, else the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // onBackPressed pops the fragment back stack first, and only then finishes the activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
