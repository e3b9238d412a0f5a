// Stand-in for the DirectoryChooser library's activity (net.rdrei.android.dirchooser; the served
// library lacks the VideoCopyTask the app used). It lists the folders of the current directory,
// ".." going up, and "OK" returns the current directory: result code RESULT_CODE_DIR_SELECTED (1)
// with its path in the extra "selected_dir". The extra "directory_name" is shown as the title.
// VideoCopyTask moves the recorded videos into a newly chosen video directory.
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrinor.pro.data.VideoSD;
import com.ixrinor.pro.db.DBHelperFactory;
import com.ixrinor.pro.db.VideoSDDAO;
import com.ixrinor.pro.fragments.asyncloader.AbstractTaskLoader;
import com.ixrinor.pro.fragments.asyncloader.ITaskLoaderListener;
import com.ixrinor.pro.fragments.asyncloader.TaskProgressDialogFragment;
import com.ixrinor.pro.utils.FileUtils;
import com.ixrinor.pro.utils.NotEnoughSpaceInSDException;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DirectoryChooserActivity extends Activity {

    public static final String EXTRA_NEW_DIR_NAME = "directory_name";
    public static final String RESULT_SELECTED_DIR = "selected_dir";
    public static final int RESULT_CODE_DIR_SELECTED = 1;

    private static final String STATE_CURRENT_DIR = "current_dir";
    private static final String PARENT_ENTRY = "..";

    private File mCurrentDir;
    private TextView mPathText;
    private ArrayAdapter<String> mAdapter;
    private final List<String> mEntries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        String title = getIntent().getStringExtra(EXTRA_NEW_DIR_NAME);
        if (title != null) {
            setTitle(title);
            TextView titleView = new TextView(this);
            titleView.setText(title);
            titleView.setTextSize(18);
            root.addView(titleView);
        }

        mPathText = new TextView(this);
        root.addView(mPathText);

        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mEntries);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String entry = mEntries.get(position);
                changeDirectory(PARENT_ENTRY.equals(entry) ? mCurrentDir.getParentFile() : new File(mCurrentDir, entry));
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button choose = new Button(this);
        choose.setText(android.R.string.ok);
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedDirectory();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(choose, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        setContentView(root);

        File start = null;
        if (savedInstanceState != null && savedInstanceState.getString(STATE_CURRENT_DIR) != null) {
            start = new File(savedInstanceState.getString(STATE_CURRENT_DIR));
        }
        if (start == null || !start.isDirectory()) {
            start = Environment.getExternalStorageDirectory();
        }
        changeDirectory(start);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mCurrentDir != null) {
            outState.putString(STATE_CURRENT_DIR, mCurrentDir.getAbsolutePath());
        }
    }

    /**
     * Shows the folders of dir, sorted by name; an unreadable dir keeps the current one.
     */
    public void changeDirectory(File dir) {
        if (dir == null || !dir.isDirectory()) return;
        File[] folders = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (folders == null) return;
        mCurrentDir = dir;
        mEntries.clear();
        if (dir.getParentFile() != null) {
            mEntries.add(PARENT_ENTRY);
        }
        List<String> names = new ArrayList<>();
        for (File folder : folders) {
            names.add(folder.getName());
        }
        String[] sorted = names.toArray(new String[0]);
        Arrays.sort(sorted);
        mEntries.addAll(Arrays.asList(sorted));
        mAdapter.notifyDataSetChanged();
        mPathText.setText(dir.getAbsolutePath());
    }

    public void returnSelectedDirectory() {
        Intent result = new Intent();
        result.putExtra(RESULT_SELECTED_DIR, mCurrentDir.getAbsolutePath());
        setResult(RESULT_CODE_DIR_SELECTED, result);
        finish();
    }

    /**
     * Moves every recorded video (the VideoSD rows) whose file exists outside the new directory
     * into it, and points each row at its new path. Runs under a progress dialog; the listener
     * gets null when all went well, and a non-null error when the new directory has not enough
     * free space for them all (then nothing is moved) or a move failed.
     */
    public static class VideoCopyTask extends AbstractTaskLoader {

        private static final String TAG = "VideoCopyTask";
        private static final String TAG_FRAGMENT = "video_copy_task";
        private static final String ARG_NEW_DIR = "new_dir";

        private Bundle mArgs;

        protected VideoCopyTask(Context context) {
            super(context);
        }

        public static void execute(FragmentActivity activity, ITaskLoaderListener listener, String newDir) {
            VideoCopyTask task = new VideoCopyTask(activity);
            Bundle args = new Bundle();
            args.putString(ARG_NEW_DIR, newDir);
            task.setArguments(args);
            new TaskProgressDialogFragment.Builder(activity, task, newDir, TAG_FRAGMENT)
                    .setCancelable(false)
                    .setTaskLoaderListener(listener)
                    .show();
        }

        @Override
        public Bundle getArguments() {
            return mArgs;
        }

        @Override
        public void setArguments(Bundle args) {
            mArgs = args;
        }

        @Override
        public Object loadInBackground() {
            File dir = new File(mArgs.getString(ARG_NEW_DIR));
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new java.io.IOException("Unable to create " + dir);
                }
                VideoSDDAO dao = DBHelperFactory.GetHelper(getContext()).getVideoSDDAO();
                List<VideoSD> toMove = new ArrayList<>();
                long bytes = 0;
                for (VideoSD video : dao.queryForAll()) {
                    if (video.getVideo() == null) continue;
                    File source = new File(video.getVideo());
                    if (!source.isFile() || dir.equals(source.getParentFile())) continue;
                    toMove.add(video);
                    bytes += source.length();
                }
                if (bytes > dir.getUsableSpace()) {
                    return new NotEnoughSpaceInSDException();
                }
                for (VideoSD video : toMove) {
                    File source = new File(video.getVideo());
                    File destination = new File(dir, source.getName());
                    FileUtils.move(source, destination);
                    video.setVideo(destination.getAbsolutePath());
                    dao.update(video);
                }
                FileUtils.onVideoDirChanged();
                return null;
            } catch (Exception e) {
                Log.e(TAG, "moving videos to " + dir + " failed", e);
                return e;
            }
        }
    }
}
