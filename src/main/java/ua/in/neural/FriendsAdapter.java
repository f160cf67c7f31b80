/*
 * Backs a ListView with a list of plain Objects that must each be a User. Every row shows the
 * user's name and loads photo_100 with Picasso, and getItemId hands out the User's own id, so a
 * row click receives that id.
 */
package ua.in.neural;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import ua.in.neural.models.User;

/**
 * Rows of friends and groups: one User each, its name and photo.
 */
public class FriendsAdapter extends BaseAdapter {

    private List<Object> items;

    public FriendsAdapter(List<Object> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // An item that is not a User makes this cast throw ClassCastException.
        return ((User) items.get(position)).id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row keeps its views, and only its text and image are replaced below.
        if (view == null)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user, parent, false);
        User user = (User) items.get(position);
        ((TextView) view.findViewById(R.id.name)).setText(user.name);
        Picasso.with(parent.getContext()).load(user.photo_100).into((ImageView) view.findViewById(R.id.photo));
        return view;
    }
}
