package unnamed;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * MenuPopup: a popup menu anchored to a view, which hands the chosen item to a MenuItemListener.
 */
public class MenuPopup extends PopupMenu {

    public MenuPopup(Context context, View anchor) {
        super(context, anchor);
    }

    /**
     * MenuItemListener: is told which item the user chose.
     */
    public interface MenuItemListener {
        boolean onItemSelected(MenuItem item);
    }

    public void setOnMenuItemListener(final MenuItemListener listener) {
        setOnMenuItemClickListener(new OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return listener.onItemSelected(item);
            }
        });
    }
}
