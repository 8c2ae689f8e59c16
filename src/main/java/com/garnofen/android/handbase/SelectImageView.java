/*
 * Shows the JPG and PNG images from HanDBase/Images on external storage as a grid of downsampled
 * thumbnails and lets the user pick one. selectedPos and selectedFile are shared by getData, which
 * preselects the image named in app.selectimagename, and the grid click handler, which moves the
 * highlight; OK copies the pick into app.selectimagename. Import opens the system content picker,
 * copies the chosen image into the Images folder, makes it the selection and rebuilds the grid.
 */
package com.garnofen.android.handbase;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class SelectImageView extends Activity {

    private GridView gridView;
    private GridViewAdapter customGridAdapter;
    String selectedFile;
    /**
     * Grid position of the highlighted item, or -1 while none is highlighted; set by getData or by
     * a tap.
     */
    int selectedPos = -1;
    int IMPORT_IMAGE = 1;

    private FileFilter mFileFilter = new FileFilter() {
        public boolean accept(File file) {
            return file.isFile();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectimage);
        gridView = (GridView) findViewById(R.id.gridView);
        customGridAdapter = new GridViewAdapter(this, R.layout.row_grid, getData());
        gridView.setAdapter(customGridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // The previous item gets back the unselected colour 0x808080 and the tapped one
                // the selected colour 0xFF808080, the same pair getData uses, and
                // notifyDataSetChanged then redraws both.
                if(selectedPos != -1) {
                    // reset previously selected
                    customGridAdapter.getItem(selectedPos).setColor(0x808080);
                }
                ImageItem tempitem = customGridAdapter.getItem(position);
                selectedFile = tempitem.getTitle();
                selectedPos = position;
                tempitem.setColor(0xFF808080);
                customGridAdapter.notifyDataSetChanged();

            }
        });

        setupOKCancelButtons();
    }

    public void setupOKCancelButtons() {
        Button button = (Button) findViewById(R.id.btnOK);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // (re) set the selected image
                if(selectedPos != -1) {
                    HanDBaseApp app = (HanDBaseApp)getApplication();
                    app.selectimagename = selectedFile;
                }
                // RESULT_OK is returned even when nothing was selected, in which case
                // app.selectimagename keeps its earlier value.
                setResult(RESULT_OK);
                finish();
            }
        });
        // Cancel
        Button cancelbutton = (Button) findViewById(R.id.btnCancel);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button importbutton = (Button) findViewById(R.id.btnImport);
        importbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                i.setType("image/*");
                // setAction replaces the ACTION_PICK given to the constructor, so the request goes
                // out as GET_CONTENT for any image type, limited by EXTRA_LOCAL_ONLY to content on
                // the device.
                i.setAction(Intent.ACTION_GET_CONTENT);
                i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(i, IMPORT_IMAGE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==IMPORT_IMAGE && resultCode== RESULT_OK && data!=null)
        {
            Uri selectedImage = data.getData();
            String existingfile = getRealPathFromURI(selectedImage);
            // a pick that gives no file path imports nothing
            if (existingfile == null) {
                return;
            }
            File f = new File(existingfile);
            String filenameonly = f.getName();

            if (Environment.getExternalStorageDirectory().canRead()) {
                // copy file to /HanDBase/Images/
                File mRootSDCard = Environment.getExternalStorageDirectory();
                Folder hbpath = new Folder(mRootSDCard.getAbsolutePath()+"/HanDBase");
                // Make sure these exist
                hbpath.mkdirs();
                Folder imagespath = new Folder(hbpath.getAbsolutePath()+"/Images");
                imagespath.mkdirs();

                // The copy keeps the source file name, so an image of the same name already in
                // Images is overwritten.
                File destfile = new File(imagespath.getAbsolutePath()+"/"+filenameonly);
                // a failed copy leaves the selection and the grid as they were
                if (copy(f, destfile) == 0) {
                    return;
                }
                // update the current image selection with the newly imported image
                HanDBaseApp app = (HanDBaseApp)getApplication();
                // The grid is rebuilt from disk with a new adapter, and getData highlights the
                // imported file because its name now matches app.selectimagename, provided the
                // native check accepts it as JPG or PNG.
                app.selectimagename = filenameonly;
                customGridAdapter = new GridViewAdapter(this, R.layout.row_grid, getData());
                gridView.setAdapter(customGridAdapter);
                customGridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns 1 once every byte has been written and 0 if opening, reading or writing throws, in
     * which case dst may be left partly written.
     */
    public int copy(File src, File dst) {
        int rc = 0;
        // both streams are closed however the copy ends
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, ending the loop; with the 1024-byte buffer a
            // 3000-byte file takes writes of 1024, 1024 and 952 bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            rc = 1;
        } catch(Exception e) {

        }
        return(rc);

    }

    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        // Asks the content provider for the DATA column of the picked item, which holds a file
        // path for media-store images; only the first row is read.
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        // No cursor, no DATA column, no row or an empty DATA value gives no path (null).
        if (cursor == null || cursor.getColumnIndex(MediaStore.Images.Media.DATA) == -1) {
            return null;
        }
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        return cursor.moveToFirst() ? cursor.getString(column_index) : null;
    }

    /**
     * Builds the grid items from the images in /HanDBase/Images
     */
    private ArrayList<ImageItem> getData() {
        final ArrayList<ImageItem> imageItems = new ArrayList<>();
        HanDBaseApp app = (HanDBaseApp)getApplication();
        if (Environment.getExternalStorageDirectory().canRead()) {
            File mRootSDCard = Environment.getExternalStorageDirectory();
            Folder mPath = new Folder(mRootSDCard.getAbsolutePath()+"/HanDBase");
            Folder imagesPath = new Folder(mPath.getAbsolutePath()+"/Images");
            // The folder is created if missing, so on first use the listing below gives an empty
            // array.
            imagesPath.mkdirs();
            // Any exception, including a null array from listFiles, ends the scan and the items
            // built so far are returned.
            try {
                // Get files (no subdirs)
                File[] files = imagesPath.listFiles(mFileFilter);
                // Counts only accepted images, so it equals the grid position of the next item
                // added and can be stored as selectedPos.
                int filecount = 0;

                // Sort by name
                Arrays.sort(files);


                for (int f = 0; f < files.length; f++) {
                    if((app.nativeLib.isJPGFile( files[f].getAbsolutePath()) == 1) ||
                            (app.nativeLib.isPNGFile( files[f].getAbsolutePath()) == 1)) {


                        /************* Decode a downsampled bitmap from the file. ***********/
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first decode with inJustDecodeBounds reads only the image size; the
                        // second decodes pixels at inSampleSize 4, a quarter of each dimension, so
                        // a 2000 by 1600 photo becomes a 500 by 400 thumbnail.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(files[f].getAbsolutePath(), options);
                        options.inSampleSize = 4;
                        options.inJustDecodeBounds = false;
                        Bitmap bitmap = BitmapFactory.decodeFile(files[f].getAbsolutePath(), options);
                        if (app.selectimagename.equals(files[f].getName())) {
                    /* default image selected */
                            imageItems.add(new ImageItem(bitmap, files[f].getName(), 0xFF808080));
                            selectedPos = filecount;
                            selectedFile = files[f].getName();
                        } else {
                            imageItems.add(new ImageItem(bitmap, files[f].getName(), 0x808080));
                        }
                        filecount++;
                    }
                }
            } catch (Exception e) {
            }
        }
        return(imageItems);
    }

}
