/*
 * Backs a list view with the caller's own list, so the count, the items and the rows always
 * reflect whatever that list holds at the time. Each row inflates contact_row, and Glide loads the
 * avatar into it as a circular drawable. The filter runs in two steps: performFiltering copies the
 * full contact snapshot under the adapter's lock and matches names against it. publishResults then
 * clears and refills the caller's list in place and tells the view to redraw.
 */
package com.lanlerel.lcwm.supnew;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.lanlerel.lcwm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the contacts list: picture, name and status. The filter narrows the given list itself
 * to the contacts whose name contains the query (ignoring case), so the caller's list always holds
 * the rows shown; an empty query brings every contact back.
 */
public class ContactsAdapterSocket extends BaseAdapter implements Filterable {

    private Context mContext;
    /**
     * The caller's list itself, not a copy: publishResults clears and refills it, so the caller
     * sees each filtered result in its own reference.
     */
    private List<ContactsSocketPojo> mContacts;
    /**
     * Every contact, kept from the first filtering on.
     */
    private List<ContactsSocketPojo> mAllContacts;
    /**
     * Created once in getFilter and reused, so every filtering shares the same mAllContacts
     * snapshot.
     */
    private Filter mFilter;

    public ContactsAdapterSocket(Context context, List<ContactsSocketPojo> contacts) {
        this.mContext = context;
        this.mContacts = contacts;
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public ContactsSocketPojo getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes for the same contact whenever filtering narrows or
        // restores the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; a new row is inflated with attachToRoot false, because
        // the list view attaches it itself.
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_row, parent, false);
        ContactsSocketPojo contact = mContacts.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.contactName);
        TextView status = (TextView) convertView.findViewById(R.id.contactStatus);
        final ImageView image = (ImageView) convertView.findViewById(R.id.contactImage);
        name.setText(contact.getFirstName());
        status.setText(contact.getStatus());
        // The placeholder shows until the bitmap arrives; setResource is overridden so the bitmap
        // is wrapped in a circular RoundedBitmapDrawable instead of being set square.
        Glide.with(mContext)
                .load(contact.getAvatarImageUrl())
                .asBitmap()
                .fitCenter()
                .placeholder(R.mipmap.chat_attachment_profile_default_image_frame)
                .into(new BitmapImageViewTarget(image) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(mContext.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        image.setImageDrawable(circularBitmapDrawable);
                    }
                });
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<ContactsSocketPojo> all;
                    // Filter runs performFiltering on a worker thread; the lock makes the one-time
                    // snapshot creation safe, and the copy lets the loop run without touching the
                    // shared list.
                    synchronized (ContactsAdapterSocket.this) {
                        // Taken from mContacts only on the first filtering; later runs never
                        // re-read mContacts, so they match against the contacts as they stood
                        // then.
                        if (mAllContacts == null) mAllContacts = new ArrayList<>(mContacts);
                        all = new ArrayList<>(mAllContacts);
                    }
                    // A null constraint becomes "", which every name contains, so all contacts
                    // return; e.g. "an" matches "Anna" and "Dan" after lowercasing both sides.
                    String query = constraint == null ? "" : constraint.toString().toLowerCase();
                    List<ContactsSocketPojo> found = new ArrayList<>();
                    for (ContactsSocketPojo contact : all) {
                        if (contact.getFirstName().toLowerCase().contains(query))
                            found.add(contact);
                    }
                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread; refilling in place keeps mContacts and the caller's
                    // reference the same object.
                    mContacts.clear();
                    mContacts.addAll((List<ContactsSocketPojo>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
        return mFilter;
    }
}
