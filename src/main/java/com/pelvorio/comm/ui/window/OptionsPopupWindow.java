/*
 * Options menu popup that lays out up to nine icon buttons in three rows of three. The buttons are
 * driven by a list of MenuInfo entries passed under the "menus" key of the constructor bundle. It
 * always inflates popup_options, and subclasses handle clicks and dismissal through the inherited
 * onClick and onDismiss.
 */
package com.pelvorio.comm.ui.window;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;

import com.pelvorio.comm.ui.activity.StackActivity;
import com.pelvorio.comm.ui.view.SVGButton;
import com.pelvorio.common.R;

import java.util.List;

public abstract class OptionsPopupWindow extends BasePopupWindow {

    public OptionsPopupWindow(StackActivity context, Bundle bundle) {
        super(context, R.layout.popup_options, bundle);
    }

    @Override
    protected View createContentView(Context context, int layout_id){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = inflater.inflate(layout_id, null);
        return  popView;
    }

    /**
     * Menu entry with label text, the raw SVG resource id for its icon, and a tag copied onto the
     * button so the click handler can tell entries apart.
     */
    public static class MenuInfo implements Parcelable {
        String text;
        int raw_svg_id;
        String tag;

        public MenuInfo(String text, int raw_svg_id, String tag) {
            this.text = text;
            this.raw_svg_id = raw_svg_id;
            this.tag = tag;
        }

        /**
         * Fields must be read in the same order writeToParcel writes them: text, id, tag.
         */
        protected MenuInfo(Parcel in) {
            text = in.readString();
            raw_svg_id = in.readInt();
            tag = in.readString();
        }

        public static final Creator<MenuInfo> CREATOR = new Creator<MenuInfo>() {
            @Override
            public MenuInfo createFromParcel(Parcel in) {
                return new MenuInfo(in);
            }

            @Override
            public MenuInfo[] newArray(int size) {
                return new MenuInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(text);
            parcel.writeInt(raw_svg_id);
            parcel.writeString(tag);
        }
    }

    @Override
    protected void onCreateContentView(View contentView) {
        // The bundle must be non-null and hold this list, since size() is called on it; entries
        // beyond nine are never shown.
        List<MenuInfo> menus = bundle.getParcelableArrayList("menus");
        int[] layouts = new int[] {R.id.ll_row1, R.id.ll_row2, R.id.ll_row3};
        int[] menu_ids = new int[] {R.id.btn_menu1, R.id.btn_menu2, R.id.btn_menu3, R.id.btn_menu4, R.id.btn_menu5, R.id.btn_menu6, R.id.btn_menu7, R.id.btn_menu8, R.id.btn_menu9};
        // 4个菜单时在第一行中间插入空位
        if (menus.size() == 4){
            // Changes the list taken from the bundle: four entries become [a, b, null, c, d]. The
            // third slot of row one is hidden, so rows one and two each show two buttons.
            menus.add(2, null);
        }
        for(int i=0;i<menu_ids.length;i++) {
            SVGButton v = (SVGButton) contentView.findViewById(menu_ids[i]);
            // Slots past the end of the list and the inserted null are handled alike: the icon is
            // cleared and the button is hidden.
            MenuInfo menu = (i<menus.size())?menus.get(i):null;
            if (menu == null) {
                v.setImageRawResource(0, 0);
            } else {
                v.setImageRawResource(menu.raw_svg_id, 56);
                v.setText(menu.text);
                v.setTag(menu.tag);
            }
            // Every button, hidden or not, sends clicks to onClick.
            v.setOnClickListener(this);
            v.setVisibility(menu==null?View.GONE:View.VISIBLE);
        }
        for(int row = 0;row<layouts.length;row++) {
            View layout = contentView.findViewById(layouts[row]);
            // Row r shows when the list has more than r*3 entries. E.g. five entries show row 0 (5
            // > 0) and row 1 (5 > 3) and hide row 2 (5 > 6 fails).
            layout.setVisibility((menus.size()>row*3)?View.VISIBLE:View.GONE);
        }
    }

}
