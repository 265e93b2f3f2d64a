/*
 * Hosts a grid of gallery files and switches it between a browsing mode and a multi-select mode
 * driven by a floating action menu. Subclasses supply the file loading, the menu resource and the
 * item handlers, and pass loaded data back through showFiles or showEmptyState. A long press
 * records the pressed position and expands the menu. The menu listener then puts the grid into
 * multiple-choice mode and checks that item, and collapsing reverses every step. The fragment
 * registers with a BusyHost activity so Back can collapse an open menu, and a page-change receiver
 * collapses the menu whenever the page changes.
 */
package com.melnovio.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnovio.airselfie2.BusyUtil;
import com.melnovio.airselfie2.ConnectionFragment;
import com.melnovio.airselfie2.PageChangeReceiver;
import com.melnovio.airselfie2.R;
import com.melnovio.cache.ThumbnailLoader;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;

/**
 * Base gallery fragment showing files in a grid
 */
public abstract class BaseGalleryFragment extends ConnectionFragment
        implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, BusyUtil.Busy {
    protected GridView gridView;
    /**
     * Holds the urls array of the last data given to showFiles, so subclasses can hand the whole
     * list on when an item is opened.
     */
    protected String[] imagePaths;
    /**
     * Non-null only when the activity implements BusyHost; it is set in onAttach and released in
     * onDetach.
     */
    private BusyUtil.BusyHost backPressRegistry;
    private FloatingActionsMenu actionMenu;
    private TextView emptyView;
    private ProgressBar progressBar;
    private ViewGroup noFileGroup;
    /**
     * Registered in onResume and unregistered in onPause, so page changes are only heard while the
     * fragment is resumed.
     */
    private PageChangeReceiver watcher = new PageChangeReceiver();
    /**
     * A value of -1 means no item was long-pressed; a long press sets it, menu expansion checks
     * that item, and collapse resets it.
     */
    private int selectedPosition = -1;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Activities that do not implement BusyHost get no Back-press handling from this fragment.
        if(activity instanceof BusyUtil.BusyHost) {
            BusyUtil.BusyHost host = (BusyUtil.BusyHost)activity;
            host.registerBusy(this);
            this.backPressRegistry = host;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_global_gallery, container, false);
        gridView = (GridView) rootView.findViewById(R.id.gridView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        emptyView = (TextView) rootView.findViewById(R.id.no_pictures_action_view);
        actionMenu = (FloatingActionsMenu) rootView.findViewById(R.id.action_button);
        noFileGroup = (ViewGroup) rootView.findViewById(R.id.no_file_group);

        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        // The grid starts in browsing mode, and menuListener swaps it to multiple choice and back
        // as the menu expands and collapses.
        gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
        // Menu buttons are built here from getMenuResId, so a subclass must be able to return its
        // menu resource before its view exists.
        actionMenu.setOnFloatingActionsMenuUpdateListener(menuListener);

        // add button to menu
        buildActionButtons();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the registration made in onAttach.
        this.backPressRegistry.unregisterBusy(this);
        this.backPressRegistry = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items are the urls entries, so the cast yields the url string at that
        // position.
        onItemClicked(position, (String) parent.getItemAtPosition(position));
    }

    /**
     * Returning true consumes the press, so no item click follows it. The expand call fires
     * menuListener.onMenuExpanded, which checks the pressed item.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (getActivity() == null) {
            return false;
        }

        // Must be set before expand, because onMenuExpanded reads it to choose the item to check.
        selectedPosition = position;

        showActionButton();
        if (!actionMenu.isExpanded())
            actionMenu.expand();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        watcher.unregister(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Files are reloaded on every resume, so changes made while paused show up.
        loadFiles();
        watcher.register(getActivity(), watcherCallback);
    }



    /**
     * Shows the loaded files in the grid
     *
     * @param fileInfo     file names and paths
     * @param isLocal passed to the adapter, true for local files
     */
    protected void showFiles(FileListPair fileInfo, boolean isLocal) {
        // if activity destroy?
        if (getActivity() == null) {
            return;
        }

        // All other states are hidden so that only the grid shows; the action menu stays hidden
        // until a long press fades it in.
        emptyView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        actionMenu.setVisibility(View.INVISIBLE);
        noFileGroup.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);

        imagePaths = fileInfo.urls;
        // A subclass that calls showFiles more than once with a different isLocal keeps the loader
        // picked on the first call.
        ListAdapter adapter = gridView.getAdapter();
        // The first load creates the adapter and picks its loader type from isLocal; later
        // loads reuse it and ignore that flag.
        if (adapter == null) {
            adapter = new GalleryAdapter(getActivity(), fileInfo, isLocal);
            gridView.setAdapter(adapter);
        } else {
            ((GalleryAdapter) adapter).setData(fileInfo);
            ((GalleryAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * setItemChecked only marks items while the grid is in multiple-choice mode, which menu
     * expansion turns on.
     */
    protected void selectAll(boolean select) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null)
            return;
        int count = adapter.getCount();
        for (int idx = 0; idx < count; idx++)
            gridView.setItemChecked(idx, select);
    }

    @Override
    public boolean isBusy() {
        // The host swallows Back only while every registered Busy is busy, so true while hidden
        // leaves the press to the visible page; false passes the press on.
        if (isVisible() && getUserVisibleHint()) {
            // an open action menu is collapsed first
            if (actionMenu.isExpanded()) {
                actionMenu.collapse();
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * for subclass implement
     * when action item selected
     *
     * @param item menu item
     */
    protected void onMenuItemSelected(MenuItem item) {

    }

    protected void onItemClicked(int position, String url) {
    }

    /**
     * for subclass implement
     * load files
     */
    protected abstract void loadFiles();

    /**
     * for subclass implement
     *
     * @return action menu res id
     */
    protected abstract int getMenuResId();

    /**
     * for subclass implement
     *
     * @param textView set empty hint
     */
    protected void setEmptyHint(TextView textView) {

    }

    /**
     * Alpha goes back to 1 after the fade so the menu is fully opaque when it is next shown; only
     * its visibility keeps it hidden.
     */
    private void hideActionButton() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(actionMenu, "alpha", 1f, 0f).setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                actionMenu.setAlpha(1f);
                actionMenu.setVisibility(View.INVISIBLE);
            }
        });
        animator.start();
    }

    /**
     * On expand, the item listeners are removed so taps toggle checks instead of opening files. On
     * collapse, the checks are cleared before the grid returns to CHOICE_MODE_NONE, and the
     * listeners come back.
     */
    private FloatingActionsMenu.OnFloatingActionsMenuUpdateListener menuListener = new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
        @Override
        public void onMenuExpanded() {
            GalleryAdapter adapter = (GalleryAdapter) gridView.getAdapter();
            if (adapter != null)
                adapter.setCheckable(true);
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
            gridView.setOnItemClickListener(null);
            gridView.setOnItemLongClickListener(null);

            if (selectedPosition != -1) {
                gridView.setItemChecked(selectedPosition, true);
            }
        }

        @Override
        public void onMenuCollapsed() {
            // Runs through the overridable selectAll, so a subclass override such as the one that
            // tracks a select-all flag also resets on collapse.
            selectAll(false);

            GalleryAdapter adapter = (GalleryAdapter) gridView.getAdapter();
            if (adapter != null)
                adapter.setCheckable(false);
            gridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
            gridView.setOnItemClickListener(BaseGalleryFragment.this);
            gridView.setOnItemLongClickListener(BaseGalleryFragment.this);

            selectedPosition = -1;
            hideActionButton();
        }
    };

    /**
     * Only shows the spinner; showFiles or showEmptyState hides it again.
     */
    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
    }


    protected void showEmptyState() {
        // The subclass sets the hint text before the empty group becomes visible.
        setEmptyHint(emptyView);
        actionMenu.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        gridView.setVisibility(View.INVISIBLE);
        noFileGroup.setVisibility(View.VISIBLE);
    }

    protected void collapseMenu() {
        actionMenu.collapse();
    }

    /**
     * A PopupMenu is used only to inflate the menu resource into a Menu. Each item then becomes a
     * mini floating button whose click passes that MenuItem to onMenuItemSelected.
     */
    private void buildActionButtons() {
        if (getActivity() == null) {
            return;
        }

        // add button to menu
        int menuResId = getMenuResId();
        PopupMenu menu = new PopupMenu(getActivity(), actionMenu);
        menu.inflate(menuResId);
        Menu items = menu.getMenu();
        for (int idx = 0; idx < items.size(); idx++) {
            FloatingActionButton actionButton = new FloatingActionButton(getActivity());
            actionButton.setColorNormalResId(R.color.colorPrimary);
            actionButton.setColorPressedResId(R.color.colorPrimaryDark);
            // Declared final so each click listener captures its own item from this iteration.
            final MenuItem item = items.getItem(idx);
            actionButton.setIconDrawable(item.getIcon());
            actionButton.setSize(FloatingActionButton.SIZE_MINI);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuItemSelected(item);
                }
            });
            actionMenu.addButton(actionButton);
        }
    }

    private void showActionButton() {
        // The start listener sets alpha to 0 and makes the menu visible together, so it fades in
        // from transparent.
        ObjectAnimator animator = ObjectAnimator.ofFloat(actionMenu, "alpha", 0f, 1f).setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                actionMenu.setAlpha(0f);
                actionMenu.setVisibility(View.VISIBLE);
            }
        });
        animator.start();
    }

    protected ArrayList<String> getCheckedPaths() {
        // The array can also hold positions whose value is false after being unchecked. For
        // example, {0:true, 3:false, 5:true} yields the urls at positions 0 and 5.
        SparseBooleanArray checkedPositions = gridView.getCheckedItemPositions();
        ArrayList<String> selectedPaths = new ArrayList<>();

        for (int idx = 0; idx < checkedPositions.size(); idx++) {
            int pos = checkedPositions.keyAt(idx);
            if (checkedPositions.valueAt(idx)) {
                String path = (String) gridView.getItemAtPosition(pos);
                selectedPaths.add(path);
            }
        }
        return selectedPaths;
    }

    protected ThumbnailLoader getImageLoader() {
        // Needs an adapter, which exists only after the first showFiles call.
        return ((GalleryAdapter) gridView.getAdapter()).getImageLoader();
    }

    /**
     * Any page change collapses the action menu, which also clears the selection through
     * onMenuCollapsed.
     */
    private PageChangeReceiver.PageChangeListener watcherCallback = new PageChangeReceiver.PageChangeListener() {
        @Override
        public void onPageChanged(int page) {
            collapseMenu();
        }
    };
}
