/*
 * Saves one track as an MP3 file. It suggests the first unused file name in a Loops folder on
 * external storage and lets the user edit it. On OK it shows a progress dialog and a background
 * thread creates the parent folders and calls the player's WriteLoopFile. The result is reported
 * back on the UI thread: on success the dialog shows a toast and closes, on failure it shows an
 * error toast and stays open.
 */
package welretro.Looper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

public class SaveFileDlg extends Dialog implements View.OnClickListener
{
    private NativePlayer m_cPlayer = null;
    private int m_nTrack = -1;
    private EditText m_cEditText;
    private String m_strFileName ="";
    private ProgressDialog m_cProgressDlg = null;
    public SaveFileDlg(Context context, NativePlayer cPlayer, int nTrack)
    {
        super(context);
        m_cPlayer = cPlayer;
        m_nTrack = nTrack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.SaveTrack);
        setContentView(R.layout.savefile);
        findViewById(R.id.btnOK).setOnClickListener(this);
        m_cEditText = findViewById(R.id.editTextPath);
        String strFileName = "";
        int nCounter = 1;
        // Tries track<N>(0001).mp3, then (0002) and so on until a name is free, where N is the
        // track index plus one. For example, track 0 with track1(0001).mp3 already present
        // suggests track1(0002).mp3.
        while (true)
        {
            strFileName = String.format("%s/Looper/Loops/track%d(%04d).mp3",
                    Environment.getExternalStorageDirectory().getAbsolutePath(), m_nTrack+1, nCounter);
            File cFile = new File(strFileName);
            if (!cFile.exists())
                break;
            nCounter++;
        }
        m_cEditText.setText(strFileName);
        
    }
    
    @Override
    public void onClick(View v) 
    {
        // The path is read here on the UI thread; the worker uses only this stored string.
        m_strFileName = m_cEditText.getText().toString();
        m_cProgressDlg = ProgressDialog.show(getContext(), "", 
                getContext().getResources().getString(R.string.MP3Saving));        
        new SaveMP3Thread().start();
    }
    
    private class SaveMP3Thread extends Thread
    {
        public void run()
        {
            try
            {
                String strFolder = m_strFileName;
                // Creates every folder up to the last '/'; a path without a '/' is passed on
                // unchanged.
                int nPos = strFolder.lastIndexOf('/');
                if (nPos != -1)
                {
                    strFolder = strFolder.substring(0,nPos);
                    File cFile = new File(strFolder);
                    cFile.mkdirs();
                }
                // On success, the toast and the dismissal are posted to the UI thread and the
                // method returns, so the error post below runs only after a false result or an
                // exception.
                if (m_cPlayer.WriteLoopFile(m_strFileName, m_nTrack))
                {
                    m_cEditText.post(new Runnable() 
                    {
                        @Override
                        public void run() 
                        {
                            m_cProgressDlg.dismiss();
                            Toast.makeText(getContext(), 
                                    String.format("%s %s",
                                    getContext().getResources().getString(R.string.FileSaved),
                                    m_strFileName), Toast.LENGTH_SHORT).show();
                            SaveFileDlg.this.dismiss();
                        }
                    });
                    return;
                }                
            }
            catch (Exception ex)
            {
            }
            // Reached when WriteLoopFile returns false or something throws. The dialog stays open
            // so the user can change the path.
            m_cEditText.post(new Runnable() 
            {
                @Override
                public void run() 
                {
                    m_cProgressDlg.dismiss();
                    Toast.makeText(getContext(), 
                            getContext().getResources().getString(R.string.FileSaveError),
                            Toast.LENGTH_SHORT).show();
                }
            });            
        }
    }
}
