/*
 * Shows one image's caption, owner and comment list, all passed in as intent extras, and lets the
 * user add a comment or browse the owner's albums. The "image" extra must be present, since its
 * caption and owner are read without a null check. Adding a comment opens AddCommentActivity with
 * request code 1, and on a successful return the screen calls ImageContextMenu.showImageComments
 * for the same album and image, keeping the dialog it returns. onPause dismisses that dialog
 * through stopProgress.
 */
package com.bravazo.shutterfolio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.shutterfolio.adapters.CommentAdapter;
import com.bravazo.shutterfolio.data.SmugAlbum;
import com.bravazo.shutterfolio.data.SmugImage;
import com.bravazo.shutterfolio.operations.SmugMug;
import com.bravazo.shutterfolio.storage.Account;

public class CommentsActivity extends AppCompatListActivity implements IProgress {
    private SmugAlbum m_album = null;
    private SmugImage m_image = null;
	private SmugMug m_smugMug = null;
    private MaterialDialog m_progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments);

        Intent intent = getIntent();
        // May be null; the empty-state text below treats null and an empty array alike, and the
        // array goes to the adapter as is.
        final Object[] comments = (Object[])intent.getSerializableExtra("comments");
        final Account account = (Account)intent.getSerializableExtra("account");
        m_album = (SmugAlbum)intent.getSerializableExtra("album");
        m_image = (SmugImage)intent.getSerializableExtra("image");
        m_smugMug = SmugMug.getInstance(this, account);
        // A local file path; when absent, the picture is hidden and the add button is hidden too,
        // because AddCommentActivity receives this same path.
        final String url = intent.getStringExtra("filename");

        ImageView view = (ImageView)findViewById(R.id.image);
        if (url != null) {
            Bitmap bm = BitmapFactory.decodeFile(url);
            // If the file cannot be decoded the image view stays visible but empty.
            if (bm != null)
                view.setImageBitmap(SmugMug.getRoundedCornerBitmap(this, bm));
        }
        else {
            view.setVisibility(View.GONE);
        }

        // Throws if the "image" extra was missing; a null caption hides the whole title row.
        String title = (String)m_image.get("Caption");
        if (title != null) {
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(title);
            titleView.setTextSize(20);
        }
        else {
            findViewById(R.id.titleRow).setVisibility(View.GONE);
        }

        final String owner = (String)m_image.get("username");
        if (owner != null) {
            TextView ownerView = (TextView) findViewById(R.id.owner);
            ownerView.setText("by " + owner);
        }
        else {
            findViewById(R.id.ownerRow).setVisibility(View.GONE);
        }

        TextView tv = (TextView)findViewById(R.id.nocomments);
        if (comments != null && comments.length > 0) {
            tv.setVisibility(View.GONE);
        }
        else {
            tv.setVisibility(View.VISIBLE);
        }

        Button add = (Button)findViewById(R.id.add);
        if (url == null) {
            // Only the visibility changes; the click listener below is still attached.
            add.setVisibility(View.GONE);
        }
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(CommentsActivity.this, AddCommentActivity.class);
                i.putExtra("account", account);
                i.putExtra("filename", url);
                i.putExtra("album", m_album);
                i.putExtra("image", m_image);
                // Request code 1 is matched in onActivityResult once the comment is saved.
                startActivityForResult(i, 1);
            }
        });

        Button viewstream = (Button)findViewById(R.id.viewstream);
        viewstream.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CommentsActivity.this, SelectAlbumActivity.class);
                // A placeholder album marked as a contact, carrying the owner's name and user id,
                // tells SelectAlbumActivity whose albums to show.
                SmugAlbum album = new SmugAlbum();
                album.put("contact", true);
                album.put("name", m_image.get("username"));
                String url = (String)m_image.get("User");
                if (url != null) {
                    // the user id sits between "/user/" and "/albumid/"
                    int index1 = url.indexOf("/user/");
                    int index2 = url.indexOf("/albumid/", index1);
                    // If either marker is missing, the click does nothing.
                    if (index1 != -1 && index2 != -1) {
                        // Adding 6 skips "/user/"; for "x/user/abc/albumid/9", index1 is 1 and
                        // index2 is 10, so substring(7, 10) gives "abc".
                        album.put("id", url.substring(index1 + 6, index2));
                        intent.putExtra("contactAlbum", album);
                        startActivity(intent);
                    }
                }
            }
        });
        setListAdapter(new CommentAdapter(this, m_smugMug, comments));
        getListView().setFastScrollEnabled(false);
        SDKHelper.setFastScrollThumbColor(getListView(), getResources().getColor(R.color.accent));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Runs only for a successful return from AddCommentActivity; the returned
                    // dialog is kept so stopProgress can dismiss it later.
                    m_progressDialog = ImageContextMenu.showImageComments(this, m_smugMug, m_album, m_image);
                    break;

                default:
                    break;
            }
        }

        // Passes every result to the superclass, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void stopProgress () {
        // The reference is kept after dismissing, so a later call dismisses again; any exception
        // is caught and printed.
        if (m_progressDialog != null) {
            try {
                m_progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setProgress(MaterialDialog dialog) {
        m_progressDialog = dialog;
    }

    protected void onPause () {
        // Dismisses the comments dialog before the screen leaves the foreground.
        stopProgress ();
        super.onPause();
    }
}
