/*
 * Hosts a five-tab screen where a TabLayout drives a ViewPager with swiping turned off, so pages
 * change only through the tabs or the back key. initView creates the five fragments once, and
 * PagerAdapter hands back those same instances by position. Each tab gets an inflated custom view,
 * and the page-change listener recolours the tab labels so only the selected one is white. Back
 * goes to the first tab before it leaves the activity.
 */
package hk.obvotix.yyproperty;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class MainActivity extends AppCompatActivity {

    MainPage mainPage;
    PropSearcher propSearcher;
    MortCalEx mortCalEx;
    Fragment mapSearch;
    More more;

    /**
     * Page count shared by the adapter, the offscreen limit and both label loops; tabName and
     * tabImage need at least this many entries.
     */
    int tabtotal = 5;

    LayoutInflater layoutInflater;
    ImageView tabIcon;
    TextView tabText[];
    View tabView;

    TabLayout tabLayout;
    PagerAdapter adapter;
    CoustomViewPager viewPager;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        layoutInflater = LayoutInflater.from(this);

        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

        initView();
    }

    public void initView() {

        mainPage = new MainPage();
        propSearcher = new PropSearcher();
        mortCalEx = new MortCalEx();
        mapSearch = new MapSearchV2();
        more = new More();

        // Array order must match the positions in PagerAdapter.getItem, e.g. index 3 pairs the map
        // tab's label and icon with mapSearch.
        String[] tabName = new String[]{"主目錄", "樓盤搜尋", "按揭計算", "地圖搵樓", "更多..."};
        int[] tabImage = {R.drawable.ic_tab_menu, R.drawable.ic_tab_search, R.drawable.ic_tab_mortgage, R.drawable.ic_tab_mapsearch, R.drawable.ic_tab_more};

        viewPager = findViewById(R.id.viewPager);
        // With the limit set to the page count, every page stays alive once created instead of
        // being destroyed when out of range.
        viewPager.setOffscreenPageLimit(tabtotal);
        viewPager.disableScroll(true);
        adapter = new PagerAdapter(getSupportFragmentManager(),
                tabtotal);

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {


            }

            @Override
            public void onPageSelected(int position) {
                // Recolours every label on each change: the selected index white, all others
                // tabUnselected.
                for(int i = 0; i < tabtotal; i++)
                {
                    if(position == i)
                    {
                        tabText[i].setTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
                    }
                    else
                    {
                        tabText[i].setTextColor(ContextCompat.getColor(getBaseContext(), R.color.tabUnselected));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page, so getTabAt(i) below returns a tab
        // for each i under tabtotal.
        tabLayout.setupWithViewPager(viewPager);

        tabText = new TextView[tabtotal];
        for (int i = 0; i < tabtotal; i++) {
            tabView = layoutInflater.inflate(R.layout.custom_tab, null);
            tabIcon = tabView.findViewById(R.id.imageView);
            tabText[i] = tabView.findViewById(R.id.textView2);

            tabIcon.setImageResource(tabImage[i]);
            tabText[i].setText(tabName[i]);
            tabLayout.getTabAt(i).setCustomView(tabView);
        }
        // The listener runs only on a change, so the first tab's label is made white here to match
        // the starting page.
        tabText[0].setTextColor(ContextCompat.getColor(getBaseContext(), R.color.white));
    }

    public class PagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;

        PagerAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            this.mNumOfTabs = numOfTabs;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return mainPage;
                case 1:
                    return propSearcher;
                case 2:
                    return mortCalEx;
                case 3:
                    return mapSearch;
                case 4:
                    return more;
                default:
                    return mainPage;
            }
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

    @Override
    public void onBackPressed() {
        // On any tab but the first, back returns to tab 0; only on tab 0 does the normal back
        // handling run.
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(0);
        }

    }

}
