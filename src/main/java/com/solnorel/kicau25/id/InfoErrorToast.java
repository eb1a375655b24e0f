/*
 * Removes dialog 3 from its Audio294997 owner and shows a long toast saying that the track info
 * could not be fetched.
 */
package com.solnorel.kicau25.id;

import android.widget.Toast;

final class InfoErrorToast implements Runnable
{
    final Audio294997 owner;


    InfoErrorToast(Audio294997 parent)
    {
        owner = parent;
    }


    @Override final public void run()
    {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
