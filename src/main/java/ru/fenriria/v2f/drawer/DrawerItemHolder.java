/*
 * Binds a DrawerItem to a drawer row view and handles its click. A click starts a background
 * thread that waits out the ripple animation, then posts back to the UI thread to hand the item to
 * PrimaryActivity.setCurrentDrawerItem. A static flag shared by every holder blocks further clicks
 * in between, so only one selection is in flight at a time.
 */
package ru.fenriria.v2f.drawer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.fenriria.v2f.PrimaryActivity;
import ru.fenriria.v2f.R;

public class DrawerItemHolder {

    private static final long RIPPLE_ANIMATION_DURATION = 200;

    private View mListItem;
    private ImageView mImageView;
    private TextView mTextView;
    private PrimaryActivity mPrimaryActivity;

    /**
     * Static, so one pending click on any row blocks clicks on all rows until invokeAfterAnimation
     * clears it.
     */
    private static volatile boolean mAlreadySelected = false;

    public DrawerItemHolder(View listItem, PrimaryActivity primaryActivity) {
        mListItem = listItem;
        mPrimaryActivity = primaryActivity;
        mImageView = (ImageView) listItem.findViewById(R.id.drawer_item_icon);
        mTextView = (TextView) listItem.findViewById(R.id.drawer_item_text);
    }

    public void setItem(final DrawerItem drawerItem) {
        mImageView.setImageResource(drawerItem.getIcon());
        mTextView.setText(drawerItem.getText());

        mListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mAlreadySelected) {
                    mAlreadySelected = true;

                    new Thread() {
                        @Override
                        public void run() {
                            // An interrupt only cuts the wait short; the selection still goes
                            // ahead below.
                            try {
                                // wait until ripple animation ends
                                sleep(RIPPLE_ANIMATION_DURATION);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            DrawerItemHolder.this.invokeAfterAnimation(drawerItem);
                        }
                    }.start();
                }
            }
        });
    }

    private void invokeAfterAnimation(final DrawerItem drawerItem) {
        mPrimaryActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared before switching, so the next click is accepted once this selection is
                // applied.
                mAlreadySelected = false;

                mPrimaryActivity.setCurrentDrawerItem(drawerItem);
            }
        });
    }

}
