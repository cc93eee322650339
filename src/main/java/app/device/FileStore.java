package app.device;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.sync.Log2;

/**
 * A folder of the app's private storage holding named files.
 */
public class FileStore
{
	public File dir;

	public FileStore(File dir)
	{
		this.dir = dir;
	}

	/**
	 * The folder of that name in the app's files directory; null when it does not exist and create
	 * is false, or cannot be made.
	 */
	public static FileStore openPrimary(Context context, String name, boolean create)
	{
		return open(context.getFilesDir(), name, create);
	}

	/**
	 * Like openPrimary, in the app's cache directory.
	 */
	public static FileStore openSecondary(Context context, String name, boolean create)
	{
		return open(context.getCacheDir(), name, create);
	}

	public static FileStore open(File parent, String name, boolean create)
	{
		if (parent == null) {
			return null;
		}
		File dir = StringUtils.isEmpty(name) ? parent : new File(parent, name);
		if (!dir.isDirectory() && !(create && dir.mkdirs())) {
			return null;
		}
		return new FileStore(dir);
	}

	public boolean isFile(String name)
	{
		return new File(dir, name).isFile();
	}

	/**
	 * The file's bytes, or null when it cannot be read.
	 */
	public byte[] readBytes(String name)
	{
		InputStream in = null;
		try {
			in = new FileInputStream(new File(dir, name));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} catch (Throwable t) {
			return null;
		} finally {
			close(in);
		}
	}

	public String readText(String name)
	{
		byte[] bytes = readBytes(name);
		try {
			return (bytes == null) ? null : new String(bytes, "UTF-8");
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Replaces the file with the first length bytes; false when writing fails.
	 */
	public boolean writeBytes(String name, byte[] bytes, int length)
	{
		OutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, name));
			out.write(bytes, 0, length);
			return true;
		} catch (Throwable t) {
			Log2.logThrowable(t, false);
			return false;
		} finally {
			close(out);
		}
	}

	public boolean writeText(String name, String text)
	{
		try {
			byte[] bytes = text.getBytes("UTF-8");
			return writeBytes(name, bytes, bytes.length);
		} catch (Throwable t) {
			return false;
		}
	}

	public boolean deleteFile(String name)
	{
		return new File(dir, name).delete();
	}

	/**
	 * The names of the files in the folder.
	 */
	public SortableVector<String> listNames()
	{
		SortableVector<String> names = new SortableVector<String>();
		String[] list = dir.list();
		if (list != null) {
			for (String name : list) {
				names.addElement(name);
			}
		}
		return names;
	}

	public static void close(java.io.Closeable stream)
	{
		if (stream != null) {
			try {
				stream.close();
			} catch (Throwable t) {
			}
		}
	}
}
