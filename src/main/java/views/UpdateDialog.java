/*
 * Dialog built from dialog_update that shows the text given to setInfo; its install button starts
 * the system installer on the file given to setApkFile.
 */
package views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.hdreplay.R;

import java.io.File;

import app.epg.EpgManager;

/** Offers a downloaded update: shows its info, and its button hands the APK to the package installer. */
public class UpdateDialog extends Dialog {
    private File apkFile;

    public UpdateDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Set here so the button lookup below and setInfo find their views.
        setContentView(R.layout.dialog_update);
        findViewById(R.id.update_install).setOnClickListener(v -> install());
    }

    public void setApkFile(File apkFile) {
        this.apkFile = apkFile;
    }

    public void setInfo(String info) {
        ((TextView) findViewById(R.id.update_info)).setText(info);
    }

    private void install() {
        // The file is shared through a FileProvider uri under the authority EpgManager gives,
        // which must match a provider declared in the manifest. The read grant lets the installer
        // open the file, the new-task flag lets it start from a non-activity context, and
        // setApkFile must run before the button is pressed.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(getContext(),
                        EpgManager.getInstance().getFileProviderAuthority(), apkFile),
                        "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
}
