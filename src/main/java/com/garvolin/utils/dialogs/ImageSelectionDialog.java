/*
 * Offers three rows in a list inside a CustomDialog over a scroll view: take a photo, pick from
 * the library, or cancel. The camera row starts the capture activity with an output file in the
 * app temp directory. The library row starts a gallery chooser. Both use startActivityForResult,
 * so results return to the host activity under Constants.REQUEST_CAMERA or REQUEST_SELECT_FILE.
 * Every row ends in closeDialog, which then notifies the image listener.
 */
package com.garvolin.utils.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvono.common.utils.PermissionsHelper;
import com.ralvono.common.widget.ToastUtil;
import com.garvolin.App;
import com.garvolin.Constants;
import com.garvolin.R;
import com.garvolin.utils.dialogs.interfaces.IImageSelectionDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageSelectionDialog extends CustomDialog implements IImageSelectionDialog {
    private IImageSelectionDialog.Listener listener;

    public ImageSelectionDialog(final Activity activity, ScrollView mainScrollView, int title, IImageSelectionDialog.Listener listener) {
        // No button listener goes to the parent; the image listener is kept separately and is only
        // told when the dialog closes.
        super(activity, mainScrollView, R.layout.dialog_image_selection, null);

        this.listener = listener;

        setCloseOnOverlayClick(true);

        TextView tvTitle = (TextView) content.findViewById(R.id.tvTitle);
        tvTitle.setText(activity.getString(title));

        ListView lv = (ListView) content.findViewById(R.id.listElements);

        // Row order fixes the positions tested in the click handler: 0 is camera, 1 is library, 2
        // is cancel.
        List<String> opciones = new ArrayList<String>();
        opciones.add(activity.getString(R.string.take_photo));
        opciones.add(activity.getString(R.string.choose_from_library));
        opciones.add(activity.getString(R.string.cancel));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.view_list_element_in_dialog, R.id.tvText, opciones);

        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The fixed file name means each capture overwrites the previous file at this
                    // path.
                    File archivo = new File(App.getTempDir() + File.separator + "tempImage.jpg");
                    Uri arch;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        arch = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", archivo);
                    } else {
                        arch = Uri.fromFile(archivo);
                    }
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, arch);
                    // Lets the camera app write the image to the given URI.
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    activity.startActivityForResult(takePictureIntent, Constants.REQUEST_CAMERA);

                    closeDialog();
                } else if (position == 1) {
                    // The picker opens only when the helper returns false; a refused permission is
                    // reported by the toast in the helper's listener instead.
                    if (!PermissionsHelper.checkForStoragePermission(activity, new PermissionsHelper.Listener() {
                        @Override
                        public void onPermissionNotGranted() {
                            ToastUtil.makeToastAndShow(activity, activity.getString(R.string.no_storage_permission), Toast.LENGTH_SHORT);
                        }
                    })) {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");

                        // On this row the dialog closes before the chooser starts, while the
                        // camera row closes after starting its activity.
                        closeDialog();

                        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.choose_from_library)),
                                Constants.REQUEST_SELECT_FILE);
                    }
                } else
                    closeDialog();
            }
        });
    }

    @Override
    public void closeDialog() {
        super.closeDialog();

        // Runs after the parent has closed, so the listener sees the dialog already gone.
        if (listener != null)
            listener.onCloseDialog();
    }

}
