/*
 * Builds the side navigation drawer: it inflates the drawer layout into itself, shows an account
 * picture and name, lists every menu entry except sign-out in a ListView, and shows sign-out as a
 * separate row. The entry list from NavigationMenuItem.getMenuItems is held here and handed to
 * NavigationMenuAdapter, and each add or remove is pushed back to the adapter. Clicks reach the
 * caller only after setNavigationDrawerClickListener is called, and the drawer's width is capped
 * by the drawer_maxWidth dimension.
 */
package com.telvofen.time.ui.view;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.ui.R;
import com.telvofen.time.ui.icon.IconicFontDrawable;
import com.telvofen.time.ui.icon.Icons;
import com.telvofen.time.ui.view.list.adapter.NavigationMenuAdapter;

import java.util.Collections;
import java.util.List;

public class NavigationDrawerView extends RelativeLayout {
    private int selectedItem;
    private ImageView accountPicture;
    private TextView accountName;
    private ViewGroup signOutContainer;
    private ListView listView;
    private NavigationMenuAdapter adapter;
    private List<NavigationMenuItem> items;
    private Context context;
    /**
     * Largest width in pixels the drawer may take; zero or less means no cap.
     */
    private int mBoundedWidth;
    //region INITIALIZE

    public NavigationDrawerView(Context context) {
        super(context);
        init(context);
    }

    public NavigationDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NavigationDrawerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Only the size is compared, so the cap applies whatever the measure mode is.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Cap the width at the drawer's maximum width
        if (mBoundedWidth > 0 && mBoundedWidth < widthSize) {
            // Example: a 1080 px spec with an 840 px cap is replaced by an 840 px spec that keeps
            // the original mode, so EXACTLY stays EXACTLY.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedWidth, MeasureSpec.getMode(widthMeasureSpec));
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Every constructor calls this, so all views, the list and the adapter exist once construction
     * ends.
     */
    private void init(Context context) {
        mBoundedWidth = getContext().getResources().getDimensionPixelSize(R.dimen.drawer_maxWidth);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View main = inflater.inflate(R.layout.layout_drawer, this);
        accountPicture = (ImageView) main.findViewById(R.id.profile_picture);
        accountName = (TextView) main.findViewById(R.id.profile_name);
        findViewById(R.id.profile_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        listView = (ListView) main.findViewById(R.id.drawer_list);
        items = NavigationMenuItem.getMenuItems();
        // selectedItem is still its default 0 here, because setSelectedItem cannot run before the
        // constructor finishes.
        adapter = new NavigationMenuAdapter(context, items, selectedItem);
        listView.setAdapter(adapter);
        initSignOutButton(main);
    }

    @SuppressWarnings("deprecation")
    private void initSignOutButton(View main) {
        signOutContainer = (ViewGroup) main.findViewById(R.id.sign_out_item);
        View icon  = signOutContainer.findViewById(R.id.view_icon);
        TextView label = (TextView) signOutContainer.findViewById(R.id.item);

        IconicFontDrawable drawable = new IconicFontDrawable(context);
        drawable.setIcon(Icons.LOGOUT);
        drawable.setIconColor(context.getResources().getColor(R.color.drawer_icon_color));
        // setBackground exists only from API 16, so older devices fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            icon.setBackground(drawable);
        } else {
            icon.setBackgroundDrawable(drawable);
        }
        ((TextView)main.findViewById(R.id.item)).setText(TranslationService.getTranslation(Translations.MENU_SIGN_OUT));
        ((TextView)main.findViewById(R.id.item)).setTextColor(context.getResources().getColor(R.color.drawer_icon_color));
    }
    //endregion

    //region SETTERS

    @SuppressWarnings("unused")
    public void setNavigationDrawerClickListener(final NavigationDrawerClickListener callbacks) {
        // A null listener changes nothing, so any listeners set earlier stay in place.
        if (callbacks != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    NavigationMenuItem item = adapter.getItem(position);
                    // The highlight moves only when the callback returns true, and it is stored as
                    // the enum ordinal. For example, CONFLICTS moves it to 3.
                    if (callbacks.onNavigationMenuItemSelected(item)) {
                        adapter.setSelectedItem(item.ordinal());
                    }
                }
            });
            signOutContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sign-out does not go through the list, so its return value is ignored and
                    // the highlight never moves to it.
                    callbacks.onNavigationMenuItemSelected(NavigationMenuItem.LOGOUT);
                }
            });
        }
    }

    @SuppressWarnings("unused")
    public void setAccountPictureUri(Uri uri) {
        accountPicture.setImageURI(uri);
    }
    //endregion

    //region UTILITY
    @SuppressWarnings("unused")
    public void setAccountName(String name) {
        accountName.setText(name);
    }

    /**
     * The value goes to the adapter unchanged, and the click path passes enum ordinals.
     */
    @SuppressWarnings("SameParameterValue")
    public void setSelectedItem(int item) {
        this.selectedItem = item;
        if (adapter != null) {
            adapter.setSelectedItem(item);
        }
    }

    public void removeSlidingMenuItem(NavigationMenuItem item) {
        // The adapter is refreshed only when the item was actually in the list.
        if (items.remove(item)) {
            adapter.updateItems(items);
        }
    }

    /**
     * A duplicate is never added, but the adapter is refreshed either way.
     */
    public void updateSlidingMenuItem(NavigationMenuItem item) {
        // adds item if it's new, then refreshes the adapter
        if (!items.contains(item)) {
            items.add(item);
            // keep the menu in enum order
            Collections.sort(items);
        }
        adapter.updateItems(items);
    }

    /**
     * Redraws the existing entries without changing the list, for example after a label was
     * changed with NavigationMenuItem.setName.
     */
    public void updateSlidingMenu() {
        adapter.notifyDataSetChanged();
    }
    //endregion

    //region Nested
    public interface NavigationDrawerClickListener {
        /**
         * Return true to have the tapped list entry highlighted as selected.
         */
        boolean onNavigationMenuItemSelected(NavigationMenuItem item);
    }
    //endregion
}
