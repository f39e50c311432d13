/*
 * Searches the current club's members and lists them a page at a time. Typing or submitting a
 * query waits briefly and then starts a reload, which replaces the list. Scrolling to the end of a
 * non-empty list asks for the next page, starting from the current list size. The query listener,
 * the scroll listener and the server callbacks all share hasMore, fetching, offset and objects.
 * Each callback checks that the list it was started for is still current, so a late answer cannot
 * touch a newer search. Tapping a row sends that member as JSON to a detail screen.
 */
package com.prinevio.heo.activity.member;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.prinevio.heo.R;
import com.prinevio.heo.adapter.MemberAdapter;
import com.prinevio.heo.base.BaseDetailActivity;
import com.prinevio.heo.manager.DataManger;
import com.prinevio.heo.manager.server.HEOServer;
import com.prinevio.heo.manager.server.object.ClubObject;
import com.prinevio.heo.manager.server.object.UserDetailObject;
import com.prinevio.heo.manager.server.request.SearchClubMembersRequest;
import com.prinevio.heo.util.Utility;

import java.util.ArrayList;

public class SearchMemberActivity extends BaseDetailActivity {
    ListView listView;
    MemberAdapter adapter;

    private SearchView mSearchView;

    /**
     * One handler holds every delayed search, so clearing its queue before each post leaves only
     * the latest query pending.
     */
    private Handler searchHandler = new Handler();

    private Spinner searchTypeSpinner;

    private String keyword;

    /**
     * hasMore is taken from the last valid answer, and fetching blocks a second page request while
     * one is pending.
     */
    boolean hasMore = true;
    boolean fetching = false;

    ClubObject currentClub;

    /**
     * Index of the first member asked for: 0 on a reload, otherwise the number already loaded.
     */
    int offset = 0;

    /**
     * Spinner position sent as the search type; it stays 0 until the user picks an item.
     */
    int searchType = 0;

    ArrayList<UserDetailObject> objects = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_search_member;
    }

    @Override
    public void loadLayout() {
        updateTitleString(R.string.search);

        // Read once here; its id goes into every search request.
        currentClub = DataManger.getInstance().currentClub;

        searchTypeSpinner = (Spinner) findViewById(R.id.searchTypeSpinner);
        mSearchView = (SearchView) findViewById(R.id.searchView);
        // Opens the search field already expanded instead of as an icon.
        mSearchView.onActionViewExpanded();

        setSearchView();

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // For example, first visible 10 plus 8 visible equals a total of 18, so the last
                // row is on screen and the next page is fetched. Requiring a non-empty list stops
                // paging before any search has set a keyword.
                if ((lastInScreen == totalItemCount) && hasMore && !fetching && objects.size() > 0) {
                    searchMember(keyword, false);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes objects directly because each callback gives the adapter this
                // same list.
                UserDetailObject object = objects.get(position);
                Bundle bundle = new Bundle();
                bundle.putString("userObject", new Gson().toJson(object));
                Utility.presentActivity(SearchMemberActivity.this, MemberDetailActivity.class, bundle);
            }
        });

        adapter = new MemberAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindEvent() {
        super.bindEvent();

        searchTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only changes the type for later requests; the current results are not searched
                // again.
                searchType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setSearchView() {
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String newText) {
                // Empty text starts no search, so clearing the query keeps the old results.
                if (newText.length() > 0) {
                    // Typing "ab" and then "abc" within 1000 ms cancels the first search, so only
                    // one runs.
                    searchHandler.removeCallbacksAndMessages(null);
                    searchHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The query is read when the delay ends, not from newText, so it is
                            // the text in the box at that moment.
                            keyword = mSearchView.getQuery().toString();
                            searchMember(keyword, true);
                        }
                    }, 1000);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting also cancels a pending typing search and runs sooner, after 300 ms.
                searchHandler.removeCallbacksAndMessages(null);
                searchHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        keyword = mSearchView.getQuery().toString();
                        searchMember(keyword, true);
                        hideKeyboard();
                    }
                }, 300);
                return true;
            }
        });
    }

    private void searchMember(String keyword, boolean reload) {
        // A reload skips the fetching and hasMore guard, so a new query is never blocked by an
        // older request.
        if (reload || (!fetching && hasMore)) {
            fetching = true;

            // With 20 members loaded, the next page starts at offset 20.
            offset = objects.size();

            if (reload) {
                this.hasMore = true;
                offset = 0;
                // A new list instance, not a cleared one, is what lets callbacks of earlier
                // requests see that they are stale.
                objects = new ArrayList<>();
                showLoadingDialog();
            }

            final ArrayList<UserDetailObject> requestedFor = objects;
            HEOServer.getInstance().searchClubMembers(currentClub.id, keyword, searchType, offset, new HEOServer.OnFetchCompleteListener<SearchClubMembersRequest>() {
                @Override
                public void onFetchComplete(SearchClubMembersRequest result) {
                    // A newer reload has replaced the list this page was asked for; its dialog
                    // stays until its own answer.
                    if (requestedFor != objects)
                        return;
                    fetching = false;
                    dismissLoadingDialog();

                    if (result.meta.isValid()) {
                        // hasMore is taken from every page, so an empty last page ends the paging.
                        hasMore = result.has_more;
                        if (result.members.size() > 0) {
                            objects.addAll(result.members);
                        }
                    }

                    // The adapter is refreshed even when meta is invalid, so the list still shows
                    // what has been loaded.
                    adapter.setData(objects);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onFetchFail(String result) {
                    if (requestedFor != objects)
                        return;
                    fetching = false;
                    dismissLoadingDialog();
                    showErrorDialog(result);
                }
            });
        }
    }
}
