package download;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;

import app.storage.FileStorage;
import calls.HttpCall;
import http.ResponseCallback;

/**
 * Downloads a trip item's file (url) into the app storage, run when posted on the event bus.
 * The file is named after the trip item: item_{tripItemId}_{file name}.
 */
public class DownloadTask implements Runnable {

    public final String url;
    public final int tripRoleId;
    public final int roleId;
    public final int tripItemId;
    public final int kind;
    private final FragmentActivity activity;
    private final LifecycleOwner owner;

    public DownloadTask(FragmentActivity activity, String url, int tripRoleId, int roleId, int tripItemId,
                        LifecycleOwner owner, int kind) {
        this.activity = activity;
        this.url = url;
        this.tripRoleId = tripRoleId;
        this.roleId = roleId;
        this.tripItemId = tripItemId;
        this.owner = owner;
        this.kind = kind;
    }

    /** Where the file goes. */
    public String targetPath() {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return FileStorage.getInstance(activity).getPath("item_" + tripItemId + "_" + name);
    }

    @Override
    public void run() {
        if (activity == null || url == null) {
            return;
        }
        String path = targetPath();
        if (new File(path).exists()) {
            return;
        }
        requests.HttpClient.Request request = requests.HttpClient.newRequestBuilder().url(url).get().build();
        new HttpCall(app.datepicker.LanguageHelper.getHttpClient(), request).enqueue(
                new io.grpc.okhttp.internal.f_2(url, new ResponseCallback() {
                    @Override
                    public void onSuccess(String savedPath) {
                    }

                    @Override
                    public void onFailure(Exception error) {
                        new File(path).delete();
                    }
                }, path));
    }
}
