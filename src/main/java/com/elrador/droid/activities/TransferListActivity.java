/*
 * Shows the transfer list and lets the user cancel, retry or clear single transfers from a
 * long-press context menu, or clear all completed ones from the options menu. Each action is a
 * remote call on the service. The adapter is built only once the service is connected, in
 * onZumoCreate, and if it holds no rows the activity shows a toast and closes. While the activity
 * is in the foreground, a global transfer callback is registered with the service: it is removed
 * in onPause and added again in onResume. The callback hands progress and list changes to the UI
 * thread.
 */
package com.elrador.droid.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.elrador.api.R;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.constants.TaskStatus;
import com.elrador.droid.adapters.TransferListAdapter;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.IZumoServiceTransferCallback;

public class TransferListActivity extends ZumoListActivity {
    private static final String TAG = TransferListActivity.class.getSimpleName();

    /**
     * Options-menu id; it shares the value 0 with CANCEL without clashing because the two menus
     * are handled by separate callbacks.
     */
    private static final int MENU_CLEAR_ALL = 0;

    /**
     * Context-menu item ids, matched again in onContextItemSelected.
     */
    private static final int CANCEL = 0;
    private static final int CLEAR = 1;
    private static final int RETRY = 2;

    /**
     * Null until onZumoCreate runs, so the context menu and callback paths assume the service has
     * connected first.
     */
    private TransferListAdapter mTransferListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.transfer_manager_title));

        // Context menu for cancelling or removing items.
        registerForContextMenu(getListView());
    }

    @Override
    protected void onZumoCreate() {
        // Built here rather than in onCreate because the adapter's rows come from the connected
        // service.
        mTransferListAdapter = new TransferListAdapter(this);
        setListAdapter(mTransferListAdapter);
        getListView().setFocusable(true);
        // Clicking an item does nothing.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        if (mTransferListAdapter.getCount() == 0) {
            // if there are no transfers to view, display a message and
            // terminate activity
            Toast.makeText(this, getResources().getString(R.string.transfer_manager_empty),
                    Toast.LENGTH_LONG).show();
            finish();
        } else {
            // On first launch onResume can run before the service connects and then registers
            // nothing, so registration is also done here once the service is known.
            registerTransferCallback();
        }
    }

    @Override
    protected void onZumoStart() {
        
    }
    
    protected void onDownloadItemClick(AdapterView<?> parent, View v, int position, long id) {
        // do nothing, there is no download item
    }

    @Override
    protected void onPause() {
    	// Unregisters before super.onPause so no progress arrives while the activity is leaving
    	// the foreground.
    	IZumoService service = getZumoService();
    	if (service != null) {
	        try {
	            service.removeGlobalTransferCallback(mTransferCallback);
	        } catch (RemoteException e) {
	            Log.e(TAG, "Could not register transfer callback", e);
	        }
    	}
    	super.onPause();
    }

    @Override
    protected void onResume() {
        // super runs first so the base class counts the resume; if the service is not connected
        // yet, the call below does nothing and onZumoCreate registers instead.
        super.onResume();
        registerTransferCallback();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Resources res = getResources();

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ZumoTransferItem transfer = mTransferListAdapter.getItem(info.position);
        menu.setHeaderIcon(mTransferListAdapter.getIconForTransfer(transfer));
        menu.setHeaderTitle(transfer.getFriendlyName());

        // QUEUED and RUNNING offer Cancel; FAILED and CANCELLED add Retry and then fall into the
        // SUCCEEDED case, which adds Clear. Any other status shows only the header with no
        // actions.
        switch (transfer.getStatus()) {
            case QUEUED:
            case RUNNING:
                menu.add(0, CANCEL, 0, res.getString(R.string.cancel));
                break;
            case FAILED:
            case CANCELLED:
                menu.add(0, RETRY, 0, res.getString(R.string.retry));
            case SUCCEEDED: // allow retry to fall through
                menu.add(0, CLEAR, 0, res.getString(R.string.clear));
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position in the menu info is the same row the menu was built for, so the transfer
        // matches the one shown in the header.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ZumoTransferItem transferItem = mTransferListAdapter.getItem(info.position);

        IZumoService service = getZumoService();
        // Returning false leaves the selection unconsumed when no service is connected.
        if (service == null) {
        	return false;
        }
        
        try {
            switch (item.getItemId()) {
                case CANCEL:
                    service.cancelTransfer(transferItem);
                    return true;
                case CLEAR:
                    service.removeCompletedTransfer(transferItem);
                    return true;
                case RETRY:
                    service.retryTransfer(transferItem);
                    return true;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Could not complete transfer action", e);
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Resources res = getResources();

        MenuItem item = menu.add(0, MENU_CLEAR_ALL, 0, res.getString(R.string.clear_completed));
        item.setIcon(R.drawable.menu_clear_completed);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	IZumoService service = getZumoService();
    	if (service == null) {
    		return false;
    	}
        try {
            switch (item.getItemId()) {
                case MENU_CLEAR_ALL:
                    // Removes every completed transfer at the service; the list refreshes through
                    // onTransferItemChanged.
                    service.clearCompletedTransfers();
                    return true;
                default:
                    break;
            }
        } catch (RemoteException e) {
            // Ignore.
        }
        return false;
    }

    private void registerTransferCallback() {
        IZumoService service = getZumoService();
        if (service != null) {
	        try {
	            service.registerGlobalTransferCallback(mTransferCallback);
	        } catch (RemoteException e) {
	            Log.e(TAG, "Could not register transfer callback", e);
	        }
        }
    }

    /**
     * Stub methods are called on a binder thread, so each one posts its adapter work to the UI
     * thread instead of touching views directly.
     */
    private IZumoServiceTransferCallback mTransferCallback = new IZumoServiceTransferCallback.Stub() {
        @Override
        public void onTransferProgress(final ZumoTransferItem item, final long bytesTransferred,
                final long totalBytes) throws RemoteException {

            // The parameters are final so the runnable can capture their values at the time of the
            // call.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTransferListAdapter.updateViewForItem(item, bytesTransferred, totalBytes);
                }
            });
        }

        @Override
        public void onTransferItemChanged() {
            // Posted like the progress update: the manager calls this while holding its listener
            // lock, and reloadData needs the manager's own lock.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTransferListAdapter.reloadData();
                }
            });
        }
    };
}
