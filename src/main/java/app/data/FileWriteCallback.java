package app.data;

import android.util.Log;

import com.welriria.app.TappedApp;

import e.f.a.a.n.e_2;
import e.f.d.q.a;
import e.f.d.q.i_2;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * Writes the "bytes" value of the received object to fileName under filesDir, replacing any
 * existing file. A failure logs only the file name, and the debug log line runs either way.
 */
public class FileWriteCallback implements e_2 {
  public final String fileName;
  public FileWriteCallback(FirestoreManager fsm, String fileName) {
    this.fileName = fileName;
  }

  @Override
  public void a(Object o) {
    i_2 snapshot = (i_2) o;
    try {
      Map<String, Object> map= snapshot.b();
      File file = new File(TappedApp.filesDir.getPath(), fileName);

      BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
      DataOutputStream dos = new DataOutputStream(bufferedOutputStream);
      a bd = (a) map.get("bytes");
      byte[] bytes = bd.a();
      dos.write(bytes);
      dos.close();
    }
    catch (Exception e) {
      Log.e("Firestore Manager", String.format("%s", fileName));
    }

    Log.d("Firestore Manager", String.format("%s", fileName));
  }
}
