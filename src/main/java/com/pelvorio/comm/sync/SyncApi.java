/*
 * Describes directory trees as JSON objects with "n" for the path, "d" for subdirectory objects
 * and "f" for file entries of [name, modified seconds, size], and turns differences between trees
 * into command tasks. getDirectory builds such a tree from disk. checkDiffs compares two trees and
 * queues directory add and delete, upload and file-delete tasks. restorePath makes a local
 * directory match a tree by queuing downloads for changed files and deleting local entries the
 * tree does not list. All tasks are appended to the caller's list, not run.
 */
package com.pelvorio.comm.sync;

import com.pelvorio.comm.utils.Api;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncApi {
	/**
	 * Compares the directory tree {@code remote} with {@code old} and adds to
	 * {@code sync} the commands that bring {@code old} in line with
	 * {@code remote}.
	 */
	public static boolean checkDiffs(JSONObject old, JSONObject remote,
			ArrayList<ICommandTask> sync,String basePath) throws JSONException {

		// Directories of old are indexed by name, and each one matched in remote is removed, so
		// whatever is left afterwards exists only in old and gets a DELETE_APP_DIR task.
		HashMap<String, JSONObject> dirHash = new HashMap<String, JSONObject>();

		if (old!=null && old.has("d")) {
			JSONArray jdirs = old.getJSONArray("d");
			for (int i = 0; i < jdirs.length(); i++) {
				JSONObject docItem = jdirs.getJSONObject(i);
				dirHash.put(docItem.getString("n"), docItem);
			}
		}

		if (remote.has("d")) {
			JSONArray jdirs = remote.getJSONArray("d");
			for (int i = 0; i < jdirs.length(); i++) {
				JSONObject docItem = jdirs.getJSONObject(i);

				String dir_name = docItem.getString("n");

				JSONObject localItem=null;
				if (dirHash.containsKey(dir_name)) {
					localItem = dirHash.get(dir_name);
					dirHash.remove(dir_name);
				} else {
					sync.add(new ProgressTask(dir_name, 0) {
						public String getRunCommand(ITaskRunner runner) {
							return String.format("ADD_APP_DIR %s", name);
						}
					});
				}

				// Recursing with a null old side treats every entry of a new directory as added.
				if (!checkDiffs(localItem, docItem, sync, basePath))
					return false;
			}

		}

		for (java.util.Map.Entry<String, JSONObject> ent : dirHash.entrySet()) {
			String name = ent.getKey();
			sync.add(new ProgressTask(name, 0) {
				public String getRunCommand(ITaskRunner runner) {
					return String.format("DELETE_APP_DIR %s", name);
				}
			});
		}

		HashMap<String, JSONArray> localFileHash = new HashMap<String, JSONArray>();

		if (old!=null && old.has("f")) {
			JSONArray local_files = old.getJSONArray("f");
			for (int i = 0; i < local_files.length(); i++) {
				JSONArray local_file = local_files.getJSONArray(i);
				localFileHash.put(local_file.getString(0), local_file);
			}
		}

		if (remote.has("f")) {
			JSONArray remote_files = remote.getJSONArray("f");
			for (int i = 0; i < remote_files.length(); i++) {
				JSONArray remote_file = remote_files.getJSONArray(i);

				String file_name =remote_file.getString(0);
				// An empty file name marks the single-file tree from getDirectory, where the
				// directory path itself is the file.
				String path = file_name.isEmpty() ? remote.getString("n")
						: String.format("%s/%s", remote.getString("n"),
								file_name);

				if (localFileHash.containsKey(file_name)) {
					JSONArray local_file = localFileHash.get(file_name);
					// A file is uploaded again when the sizes differ or the modified times differ
					// by one second or more; for example, 1700.4 against 1700 still counts as
					// equal.
					if (local_file.getLong(2) != remote_file.getLong(2)
							|| Math.abs(local_file.getDouble(1)
									- remote_file.getLong(1)) >= 1) {
						sync.add(new UploadTask(
								String.format("%s/%s", basePath, path), path,
								remote_file.getLong(2),remote_file.getLong(1),true) {
							@Override
							public String getRunCommand(ITaskRunner runner) {
								// The hash is taken when the command is built, so it reflects the
								// local file at that moment.
								String sha256 =Api.getFileSHA256(from);
								return String
										.format("UPLOAD_APP_FILE %s,%d,%d,%s",
												to, size, time, sha256);
							}
						});
					}
					localFileHash.remove(file_name);
				} else {
					sync.add(new UploadTask(
							String.format("%s/%s", basePath, path), path,
							remote_file.getLong(2),remote_file.getLong(1),true) {

						@Override
						public String getRunCommand(ITaskRunner runner) {
							String sha256 =Api.getFileSHA256(from);
							return String.format("UPLOAD_APP_FILE %s,%d,%d,%s",
									to, size,time, sha256);
						}

					});
				}
			}
			// Deletions are only computed when remote has an "f" array. The map is empty when old
			// is null, so old.getString is reached only with a real old tree.
			for (java.util.Map.Entry<String, JSONArray> ent : localFileHash
					.entrySet()) {
				String name = ent.getKey();
				sync.add(new ProgressTask(String.format("%s/%s",
						old.getString("n"), name), 0) {
					public String getRunCommand(ITaskRunner runner) {
						return String.format("DELETE_APP_FILE %s", name);
					}
				});
			}
		}

		return true;
	}

	public static boolean isFileDiffTo(String file_name,
			double remote_file_modified, long remote_file_size) {
		File f = new File(file_name);
		if (!f.exists())
			return true;
		long local_file_modified = f
				.lastModified();
		// The remote time is in seconds and the local one in milliseconds; for example, 1700.0 s
		// against 1700500 ms differs by 500 ms and counts as unchanged.
		if (Math.abs( local_file_modified- remote_file_modified*1000) >= 1000) {
			return true;
		}
		if (remote_file_size != f.length()) {
			return true;
		}
		return false;
	}
	public static String restorePath(String basePath, JSONObject dir, ArrayList<ICommandTask> sync){
		try {
			ArrayList<String> flist =new ArrayList<String>();
			String d=dir.getString("n");
			// basePath is joined to "n" without a separator, and children are later matched by
			// exact string against absolute paths from listFiles, so basePath+d must already form
			// that absolute path.
			File fd = new File(basePath+ d);
			if (!fd.exists()) {
				fd.mkdir();
			} else if (fd.isDirectory()) {
				File[] files = fd.listFiles();
				for (int i = 0; files!=null && i < files.length; i++) {
					String name = files[i].getAbsolutePath();
					if (files[i].getParentFile().getAbsolutePath().equalsIgnoreCase(fd.getAbsolutePath())) {
						flist.add(name);
					}
				}
			}
			JSONArray files = dir.getJSONArray("f");
			for (int i = 0; i < files.length(); i++) {
				JSONArray file = files.getJSONArray(i);
				String name = file.getString(0);
				String name2 = basePath+ d+"/"+name;
				// Each listed file or subdirectory is struck from flist, so what remains
				// afterwards exists only on disk and is deleted below.
				int ix=flist.indexOf(name2);
				if (ix>=0)
					flist.remove(ix);
				if (isFileDiffTo(name2, file.getDouble(1), file.getLong(2))) {
					// Seconds become milliseconds for the download's modified time; for example,
					// 1700.5 becomes 1700500.
					long  time_up=(long)( file.getDouble(1) * 1000);
					sync.add(new DownloadTask(d + "/" + name, name2,
							file.getLong(2), time_up) {
						public String getRunCommand(ITaskRunner runner) {
							return String.format("GET_APP_FILE_CONTENT %s",
									from);
						}
					});
				}
			}
			
			JSONArray dirs = dir.getJSONArray("d");
			for (int i = 0; i < dirs.length(); i++) {
				JSONObject sDir = dirs.getJSONObject(i);
				String dir2=restorePath( basePath, sDir, sync);
				// An empty result means a JSON error further down, which aborts the whole restore
				// before this level deletes anything.
				if (dir2.length()==0) return "";
				int ix=flist.indexOf(dir2);
				if (ix>=0)
					flist.remove(ix);
				
			}
			for (int i = 0; i < flist.size(); i++) {
				String name2 = flist.get(i);
				File f = new File(name2);
				if (f.isDirectory()) {
					deleteDirectory(f);
				}else{
					deleteFile(f);
				}
			}
			return fd.getAbsolutePath();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	static void deleteFile(File f) {
		f.delete();
	}
	static int deleteDirectory(File my_dir) {
        // get a listing of the directory content
        File[] dirContents = my_dir.listFiles();

        // delete the directory contents
        if (dirContents != null) {
            for (int i = 0; i < dirContents.length; i++) {
            	if (dirContents[i].isDirectory()) {
            		deleteDirectory(dirContents[i]);
            	}else{
            		deleteFile(dirContents[i]);
            	}
            }
        }

        // now delete the actual passed in directory object.  It should be empty at this point
        deleteFile(my_dir);
        return (0);        
    }
    
	private static JSONArray toJSONArray(File f,String name){
		JSONArray file = new JSONArray();
		file.put(name);
		// Integer division truncates to whole seconds; for example, 1700999 ms is stored as 1700.
		file.put(f.lastModified() / 1000 );
		file.put(f.length());
		return file;
	}

	public static JSONObject getDirectory(String fldInHome,
			String fld) throws JSONException {
		JSONObject dir = new JSONObject();
		dir.put("n", fld);
		JSONArray dirs = new JSONArray();
		JSONArray files = new JSONArray();

		File fd =new File(fldInHome);
		// A plain file yields a tree with one entry of empty name, which checkDiffs maps to the
		// directory path itself.
		if (fd.isFile()){
			files.put(toJSONArray(fd,""));
		}else{
			 fd = new File(fldInHome + fld);
				if (!fd.exists() || fd.isFile())
					return null;
				File[] array_of_files = fd.listFiles();
				if (array_of_files == null)
					return null;
				for (int i = 0; i < array_of_files.length; i++) {
					File f = array_of_files[i];
					if (f.isDirectory()) {
						// Child paths are built as "fld/child", so each "n" is relative to
						// fldInHome; a null from any subdirectory makes the whole result null.
						JSONObject sdir = SyncApi
								.getDirectory(fldInHome, String.format(
										"%s/%s", fld, f.getName()));
						if (sdir == null)
							return null;
						dirs.put(sdir);
					} else {
						
						 files.put(toJSONArray(f,f.getName()));
					}
				}
		}
		
		dir.put("d", dirs);
		dir.put("f", files);

		return dir;
	}

}
