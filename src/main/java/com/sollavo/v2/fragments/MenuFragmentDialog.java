/*
 * Bottom sheet that lists the currently visible items of an attached Menu through a
 * BottomSheetMenuAdapter. Callers attach the menu, the listener and, optionally, a main menu
 * before the view is created, because the item list and adapter are built when the view is
 * created. Changing an item's visibility rebuilds the list and shows the main menu's more item
 * only while at least one item remains visible.
 */
package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.adapter.BottomSheetMenuAdapter;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;

public class MenuFragmentDialog extends BottomSheetDialogFragment {

    /**
     * mainMenu is the host menu holding the more item; mMenu is the menu whose visible items fill
     * the sheet.
     */
    private Menu mainMenu;
    private Menu mMenu;

    private ArrayList<MenuItem> menuItemsList;

    private BottomSheetMenuAdapter bottomMenuAdapter;

    private BottomSheetMenuAdapter.BottomMenuListener listener;

    /**
     * Rebuilds the visible item list and shows the more item only when that list is non-empty;
     * does nothing without a main menu.
     */
    private void setMoreMenuVisibility() {
        if (mainMenu != null) {
            setupMenu();
            if (mainMenu.findItem(R.id.moreMenuItem) != null) {
                mainMenu.findItem(R.id.moreMenuItem).setVisible(menuItemsList != null && menuItemsList.size() > 0);
            }
        }
    }

    /**
     * The adapter copies the list built at this moment, so setMenuItemVisibility gives a created
     * view a new adapter.
     */
    private void setupAdapter() {
        setupMenu();
        if (getContext() != null) {
            bottomMenuAdapter = new BottomSheetMenuAdapter(getContext(), menuItemsList, listener);
        }
    }

    /**
     * Takes a fresh snapshot of mMenu's visible items in menu order. With no menu attached, the
     * previous list is kept, which may be null.
     */
    private void setupMenu() {
        if (mMenu != null) {
            menuItemsList = new ArrayList<>();
            for (int i = 0; i < mMenu.size(); i++) {
                MenuItem menuItem = mMenu.getItem(i);
                if (menuItem.isVisible()) {
                    menuItemsList.add(menuItem);
                }
            }
        }
    }

    private void setupRootView(View rootView) {
        RecyclerView rvMenuList = rootView.findViewById(R.id.bottomMenuList);
        // Reverses the list layout in RTL locales.
        rvMenuList.setLayoutManager(new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.VERTICAL, LocaleUtils.getInstance().isRtlLocale()));
        setupAdapter();
        rvMenuList.setAdapter(bottomMenuAdapter);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_menu_bottom, container, false);
        setupRootView(rootView);
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Requires attachMenu to have been called first and mMenu to contain an item with this id.
     */
    public void setMenuItemVisibility(int id, boolean isVisible) {
        mMenu.findItem(id).setVisible(isVisible);
        setMoreMenuVisibility();
        if (getView() != null) {
            setupRootView(getView());
        }
    }

    public void attachListener(BottomSheetMenuAdapter.BottomMenuListener listener) {
        this.listener = listener;
    }

    public void attachMainMenu(Menu menu) {
        mainMenu = menu;
    }

    public void attachMenu(Menu menu) {
        mMenu = menu;
    }

    public MenuItem getMenuItemById(int itemId) {
        return mMenu.findItem(itemId);
    }
}
