/*
 * Activity that requests CALL_PHONE when it is created and, once the permission is granted, runs
 * LoadApplications. That task queries the package manager on a background thread, adds the system
 * dialer, sorts the list by display name, and shows it behind a progress dialog. The list is then
 * bound to the ListView. A click closes the activity and places the call on the chosen app, using
 * the data URI of the Intent that started this activity. The task writes mAppList and
 * mListAdapter, and the click listener reads mAppList back by position.
 */
package cz.dorvezo.softphone.call;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telecom.TelecomManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.content.receiver.OutgoingCallReceiver;
import cz.dorvezo.util.GsmCallUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the apps that answer the ACTION_CALL action of getAvailableApplicationList, plus the
 * system dialer, and places the call on the one picked. Loading waits for the CALL_PHONE
 * permission; denial closes the dialog.
 */
public class OutgoingCallDialog extends Activity implements Permission.OnResult
{
    /**
     * Set in onCreate before the permission request, so the background task can use it.
     */
    private PackageManager  mPackageManager = null;
    /**
     * Stays null when nothing answers the query; the adapter then shows zero rows.
     */
    private List<ApplicationInfo> mAppList = null;
    private ApplicationAdapter mListAdapter = null;
    private ListView    mListView;
	/**
	 * Created in onPreExecute, so it is null until the first load starts.
	 */
	private ProgressDialog mProgress = null;
	private boolean mIsNativeCall;

	@Override
	public void onPermissionGranted(@NonNull Permission permission)
	{
		new LoadApplications().execute();
	}

	@Override
	public void onPermissionDenied(@NonNull Permission permission)
	{
		finish();
	}
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_outgoing_call_dialog);
        mPackageManager = getPackageManager();

        mListView = (ListView) findViewById(R.id.appList);

		// The result comes back through onPermissionGranted or onPermissionDenied, which this
		// activity implements.
		Permission.fromStrings(Manifest.permission.CALL_PHONE).request(this);
    }    

    @Override
    protected void onStop()
    {
    	super.onStop();
    	// Needed when the activity stops before the permission was answered and no dialog exists
    	// yet.
    	if (mProgress != null)
    	{
    		if (mProgress.isShowing()) mProgress.dismiss();
    	}
    }

    private void setListAdapter(ApplicationAdapter adapter)
    {
        mListView.setAdapter(adapter);
        // position indexes mAppList, the same list and order the adapter displays, so rows and
        // entries match.
        mListView.setOnItemClickListener((parent, view, position, id) -> {

			// finish only schedules the close; the rest of the listener still runs.
			finish();
			String clickedPackageName = mAppList.get(position).packageName;

			// the default dialer was picked: place the call directly over GSM
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				TelecomManager tm = (TelecomManager) AndroidUtil.getSystemService(Context.TELECOM_SERVICE);
				// Default dialer picked on M and later: the call goes straight over GSM to the
				// scheme-specific part of the data URI, for example "123" from tel:123.
				if(tm.getDefaultDialerPackage().equals(clickedPackageName))
				{
					OutgoingCallReceiver.sendIgnoreNextCallBroadcast();
					GsmCallUtil.dialGsm(getIntent().getData().getSchemeSpecificPart());
					return;
				}

			}


			// Apps other than this one get the ignore-next-call broadcast first; picking this app
			// skips it.
			String ourPackageName = AndroidUtil.getApplicationContext().getPackageName();
			if(!clickedPackageName.equals(ourPackageName))
				OutgoingCallReceiver.sendIgnoreNextCallBroadcast();

			// setPackage limits resolution to the chosen app's activities, and the data URI is
			// passed through unchanged.
			Intent intentCall = new Intent();
			intentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentCall.setAction(Intent.ACTION_CALL);
			intentCall.setData(getIntent().getData());
			intentCall.setPackage(clickedPackageName);
			startActivity(intentCall);
		});
    }

    /**
     * Row adapter over the loaded ApplicationInfo list; it shows each entry's label and icon.
     */
    public class ApplicationAdapter extends ArrayAdapter<ApplicationInfo> {
        
        private Context mContext;
        private List<ApplicationInfo> mAppsList = null;
        private PackageManager packageManager;

        public ApplicationAdapter(Context context, int textViewResourceId, List<ApplicationInfo> appsList) {
            super(context, textViewResourceId, appsList);
            mContext = context;
            mAppsList = appsList;
            packageManager = context.getPackageManager();
        }

        @Override
        public int getCount() {
            // A null list, which happens when the query found nothing, gives an empty ListView.
            return ((null != mAppsList) ? mAppsList.size() : 0);
        }

        @Override
        public ApplicationInfo getItem(int position) {
            return ((null != mAppsList) ? mAppsList.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their inflated layout, and only the label and icon are rebound.
            View view = convertView;
            if (null == view) {
                LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // With a null parent, app_list_row's root layout attributes are not applied to the
                // row.
                view = layoutInflater.inflate(R.layout.app_list_row, null);
            }
            
            ApplicationInfo data = mAppsList.get(position);
            if (null != data) {
                TextView appName = (TextView) view.findViewById(R.id.app_name);
                ImageView iconview = (ImageView) view.findViewById(R.id.app_icon);
                appName.setText(data.loadLabel(packageManager));
                iconview.setImageDrawable(data.loadIcon(packageManager));
            }        
            return view;
        }
    }
    
    private class LoadApplications extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
        	// Runs off the main thread; the adapter it builds is attached later in onPostExecute
        	// on the main thread.
        	getAvailableApplicationList();           
             mListAdapter = new ApplicationAdapter(OutgoingCallDialog.this, R.layout.app_list_row, mAppList);
            return null;
        }

        private void getAvailableApplicationList(){
			// This custom action string, not the platform ACTION_CALL, decides which apps are
			// listed. MATCH_DEFAULT_ONLY keeps only activities in the default category.
			String ACTION_CALL = "cz.dorvezo.softphone.ACTION_CALL";
			Intent intent = new Intent(ACTION_CALL);
			List<ResolveInfo> infos = mPackageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);



			// On an empty result, neither mAppList nor the system dialer entry is set.
			if (infos != null && infos.size() > 0)
			{
                mAppList = new ArrayList<>();
                for (ResolveInfo info : infos)
                {
                    // One entry per resolved activity, so an app with two matching activities is
                    // listed twice.
                    mAppList.add(info.activityInfo.applicationInfo);
                }
                // The dialer is appended before sorting, so it sorts by label along with the
                // others.
                setDefaultLauncherActivity();
                Collections.sort(mAppList,new ApplicationInfo.DisplayNameComparator(mPackageManager));
        	}
        }

        private void setDefaultLauncherActivity()
		{
			// The dialer lookup gets the number from the data URI, and a null result adds nothing.
			ApplicationInfo defAppInfo = GsmCallUtil.getDefaultSystemDialerApplicationInfo(
					getIntent().getData().getSchemeSpecificPart());
			if (defAppInfo != null)
				mAppList.add(defAppInfo);
		}

		@Override
        protected void onCancelled() {
        	super.onCancelled();
        }
        
        @Override
        protected void onPostExecute(Void result){
            setListAdapter(mListAdapter);
            // mProgress is non-null here because onPreExecute always creates it before the
            // background work.
            if (mProgress.isShowing())
            	mProgress.dismiss();
            super.onPostExecute(result);
        }         
        @Override
        protected void onPreExecute() {
        	mProgress = ProgressDialog.show(OutgoingCallDialog.this, null, "Loading application info...");
            super.onPreExecute();
        }        
        
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }


}
