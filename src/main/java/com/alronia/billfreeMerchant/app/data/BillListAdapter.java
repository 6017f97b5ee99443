/*
 * Shows bill rows from a cursor in a RecyclerView, one card per row with a customer label, a rupee
 * amount, a formatted date and, outside display mode 5, a star toggle. The base
 * CursorRecyclerAdapter moves the cursor to a row before calling bindViewHolder, which forwards to
 * bindBillViewHolder to fill the holder's views. The adapter also keeps the cursor it was built
 * with: holders use it when a card is clicked to open BillSliderActivity, and getItemCount counts
 * its rows. When BillListFragment.permissionGranted is set, a name from the phone's contacts
 * replaces the stored label.
 */
package com.alronia.billfreeMerchant.app.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alronia.billfreeMerchant.app.BillListFragment;
import com.alronia.billfreeMerchant.app.StarredManager;
import com.alronia.billfreeMerchant.app.util.AppUtils;
import com.alronia.billfreeMerchant.app.R;

public class BillListAdapter extends CursorRecyclerAdapter {

    /**
     * Cursor passed to the constructor; the base class's own cursor is private, so this class and
     * its holders read this reference instead.
     */
    Cursor cursor ;
    /**
     * Each adapter keeps its own context, mode and query, which its holders use.
     */
    private Context context;
    /**
     * Value 5 selects the binding branch without the star icon; any other value binds the star and
     * its click toggle. The value is also passed on to BillSliderActivity as "displayList".
     */
    private int displayMode;
    String searchQuery;
    public BillListAdapter(Context context, Cursor cursor,
                       Integer displayMode,String searchQuery) {
        super(cursor);
        this.cursor = cursor;
        this.context = context;
        this.displayMode = displayMode;
        this.searchQuery = searchQuery;
    }

    /**
     * Looks up the card's views once for each inflated item, so binding only sets their contents.
     */
    public class BillViewHolder extends RecyclerView.ViewHolder {

        public final LinearLayout itemView;
        public final TextView customerPhoneText;
        public final TextView billDateText;
        public final ImageView merchantLogo;
        public final ImageView bookmarkIcon;
        public final TextView amountText;
        public final TextView headerText;
        public ConstraintLayout listItem;

        /**
         * The cursor parameter is the adapter's cursor, which the click listener captures.
         */
        public BillViewHolder( View view,Cursor cursor) {
            super(view);
            customerPhoneText = (TextView) view.findViewById(R.id.customer_phone_number);
            billDateText = (TextView) view.findViewById(R.id.bill_date);
            amountText = (TextView) view.findViewById(R.id.offer_tvBillAmount);
            merchantLogo = (ImageView) view.findViewById(R.id.offer_icMerchantLogo);
            bookmarkIcon = (ImageView) view.findViewById(R.id.offer_icBookmark);
            headerText = (TextView) view.findViewById(R.id.bill_item_headerTextView);
            listItem = (ConstraintLayout)view.findViewById(R.id.list_item);
            // The cast requires the card layout's root to be a LinearLayout. This field hides the
            // ViewHolder's own itemView, which super(view) already set to the same view.
            itemView = (LinearLayout)view;


            // Opens BillSliderActivity with the clicked adapter position as "position", plus the
            // search query and display mode.
            view.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // getAdapterPosition is read at click time, so a row that has shifted
                            // since binding sends its current index rather than the index it was
                            // bound at.
                            cursor.moveToPosition(getAdapterPosition());
                            Intent intent = new Intent(context, BillSliderActivity.class);
                            intent.putExtra("position", getAdapterPosition() );
                            intent.putExtra("search",searchQuery );
                            intent.putExtra("displayList", displayMode );
                            context.startActivity(intent);
                        }
                    }
            );

        }
    }
    /**
     * Asks the contacts provider's phone lookup for the number and returns the display name of the
     * first match, or null when nothing matches or the query returns null. Uri.encode keeps
     * characters such as '+' or spaces inside one path segment. The query runs synchronously, here
     * during binding, and the cursor is closed in finally even when reading it throws.
     */
    public String lookupContactName(String phoneNumber) {
        String name = null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.Contacts._ID, ContactsContract.Data.DISPLAY_NAME}, null, null, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }
    public BillViewHolder createBillViewHolder( ViewGroup parent,  int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself; parent is still
        // passed so the card's layout params resolve.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.constraint_layout_bill_card, parent, false);
        return new BillViewHolder(view,cursor);
    }

    @Override
    protected void bindViewHolder(RecyclerView.ViewHolder viewHolder,  Cursor cursor) {
        bindBillViewHolder((BillViewHolder) viewHolder, cursor);

    }

    /**
     * The label is chosen from lowest to highest priority: the phone number (or the fixed
     * invalid-phone text when the number is "INVALID"), then the stored customerName, then a
     * contact name when permission is granted and the lookup finds one. For example, a null
     * customerName with a number that is in the contacts shows the contact's name.
     */
    protected void bindBillViewHolder(final BillViewHolder holder, Cursor cursor){

        // display mode 5 shows no bookmark icon
        if(displayMode == 5 ) {
            // String.valueOf on a null column value yields the text "null", which is then shown
            // and looked up like any other number.
            String phoneNumber = String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("customerPhoneNumber")));
            String customerName = cursor.getString(cursor.getColumnIndexOrThrow("customerName"));
            if (customerName == null) {
                if (phoneNumber.equals("INVALID"))
                    holder.customerPhoneText.setText("Customer with invalid Phone");
                else
                    holder.customerPhoneText.setText(phoneNumber);
            } else
                holder.customerPhoneText.setText(String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("customerName"))));
            // The lookup runs on every bind, so scrolling back to a row queries the provider
            // again.
            if (BillListFragment.permissionGranted) {
                String name = lookupContactName(phoneNumber);
                if (name != null)
                    holder.customerPhoneText.setText(name);
            }
            // "%,d" groups thousands using the default locale; in an English locale a billAmount
            // of 125000 shows as "₹ 125,000".
            holder.amountText.setText("₹ " + String.format("%,d", cursor.getInt(cursor.getColumnIndexOrThrow("billAmount"))));
            holder.billDateText.setText(AppUtils.formatDate(cursor.getString(cursor.getColumnIndexOrThrow("billDate"))));

        }
        else {
            String phoneNumber = String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("customerPhoneNumber")));
            String customerName = cursor.getString(cursor.getColumnIndexOrThrow("customerName"));
            if (customerName == null) {
                if (phoneNumber.equals("INVALID"))
                    holder.customerPhoneText.setText("Customer with invalid Phone");
                else
                    holder.customerPhoneText.setText(phoneNumber);
            } else
                holder.customerPhoneText.setText(String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("customerName"))));
            if (BillListFragment.permissionGranted) {
                String name = lookupContactName(String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("customerPhoneNumber"))));
                if (name != null)
                    holder.customerPhoneText.setText(name);
            }
            holder.amountText.setText("₹ " + String.format("%,d", cursor.getInt(cursor.getColumnIndexOrThrow("billAmount"))));
            holder.billDateText.setText(AppUtils.formatDate(cursor.getString(cursor.getColumnIndexOrThrow("billDate"))));
            // Only 0 means not starred; any other value shows the filled star.
            int isStarred = cursor.getInt(cursor.getColumnIndexOrThrow("starred"));
            if(isStarred == 0)
            {
                holder.bookmarkIcon.setImageResource(R.drawable.ic_star_unfilled);
            }
            else
            {
                holder.bookmarkIcon.setImageResource(R.drawable.ic_star_filled1_grey);
            }
            // The bill id is stored on the view, so when a recycled holder is clicked, the id read
            // is the one from its latest bind.
            holder.bookmarkIcon.setTag(cursor.getInt(cursor.getColumnIndexOrThrow("billId")));
            // The listener is replaced on every bind. It sets the icon from the status that
            // toggleStarred returns (1 shows filled, anything else unfilled) and does not re-read
            // the cursor's starred value.
            holder.bookmarkIcon.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Integer billId = (Integer) view.getTag();
                            int status = new StarredManager(context).toggleStarred(billId);

                            if( status == 1)
                            {
                                holder.bookmarkIcon.setImageResource(R.drawable.ic_star_filled1_grey);
                            }
                            else
                            {
                                holder.bookmarkIcon.setImageResource(R.drawable.ic_star_unfilled);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Counts cursor directly and does not check the base class's validity flag.
     */
    @Override
    public int getItemCount() {
        return cursor.getCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not used to choose a layout; every row uses the same card.
        return createBillViewHolder(parent, viewType);
    }
}
