/*
 * Rebuilds index.json from the scripts directory. Leftover .cds files are deleted and stashed
 * .ds-src sources are renamed back to .ds, so a run starts from sources. Each script is parsed by
 * SolmeVex, compiled by DarkCompiler into a gzip-compressed .cds file and stashed again as
 * .ds-src. Metadata from the first script per browser id becomes one entry of the JSON array
 * written at the end.
 */
import solmevex.DarkCompiler;
import solmevex.SolmeVex;
import solmevex.data.MD5;
import org.json.JSONArray;
import org.json.JSONObject;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class BrowserGenerator {

	/**
	 * <p>
	 * This will convert all uncompiled *.ds files in "scripts" into *.cds
	 * and update your <code>index.json</code> file accordingly.
	 * </p>
	 * @param args unused
	 */
	@SuppressWarnings("unused")
	@SneakyThrows
	public static void main(String[] args) {
		JSONArray arr = new JSONArray();
		File scripts = new File("scripts");
		if(!scripts.isDirectory()) { // no "scripts" directory, return
			return;
		}
		// Resolved against the working directory and overwritten at the end, even when no script
		// was indexed.
		File indexJson = new File("index.json");
		
		// remove pre-existing .cds-files
		Arrays.stream(scripts.listFiles((file) -> 
			file.isFile() && file.getName().endsWith(".cds")
			)
		).forEach(File::delete);
		
		// rename .ds-src scripts back to .ds
		Arrays.stream(scripts.listFiles((file) -> 
			file.isFile() && file.getName().endsWith(".ds-src")
		)
		).forEach((file) -> {
			String abs = file.getAbsolutePath();
			// Drops the trailing four characters "-src", so /x/a.ds-src becomes /x/a.ds.
			file.renameTo(new File(abs.substring(0, abs.length()-4)));
		});
		
		// compile .ds-source & generate index.json
		Set<UUID> BIDs = new HashSet<>();
		for(File script: scripts.listFiles((file) -> 
			file.isFile() && (file.getName().endsWith(".ds") || file.getName().endsWith(".cds")) )
		) {
			SolmeVex ds = new SolmeVex(script);
			ds.parse(false, null, null);
			SolmeVex.ModifyContext ctx = ds.getContext();
			if(ctx.getBrowserId() == null) {
				syserr("WARN: Unable to find browser id in "+script+", skipping.");
				continue;
			}
			// fl names the file put in the index: the new .cds on success, otherwise the script
			// itself.
			File fl = script;
			if(script.getName().endsWith(".ds")) {
				sysouti("Compiling "+script.getName()+"...");
				String path = script.getAbsolutePath();
				if(path.endsWith(".ds")) {
					path = path.substring(0, path.length()-2)+"cds";
				}
				File cds = new File(path);
				try(GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(cds))) {
					DarkCompiler.compile(ds, out);
					// Stashed as .ds-src so that only the compiled .cds keeps a script extension;
					// the restore pass at the start of main undoes this.
					script.renameTo(new File(script.getAbsolutePath()+"-src"));
					fl = cds;
				} catch(IOException ioe) {
					ioe.printStackTrace();
					// A failed compile removes the partial .cds, so fl stays on the source file.
					cds.delete();
				}
				sysout(" ok.");
			}
			// The first valid script with a given browser id is indexed. Later ones are still compiled
			// but left out of the index.
			if(!BIDs.contains(ctx.getBrowserId())) {
				JSONObject obj = new JSONObject();
				try {
					obj.put("file", fl.getName());
					obj.put("id", ctx.getId().toString());
					obj.put("name", ctx.getName().toString());
					obj.put("description", ctx.getDescription().toString());
					obj.put("icon", ctx.getIcon().toString());
					obj.put("bid", ctx.getBrowserId().toString());
					// The checksum is taken after the try-with-resources above has closed the gzip
					// stream, so it covers the finished file.
					obj.put("md5", MD5.getMD5Checksum(fl));
					JSONArray deps = new JSONArray();
					if(ctx.getDependencies() != null) {
						for(String dep: ctx.getDependencies()) {
							deps.put(dep);
						}
					}
					if(!deps.isEmpty()) {
						obj.put("deps", deps);
					}
					deps = new JSONArray();
					if(ctx.getAuthors() != null) {
						for(String author: ctx.getAuthors()) {
							deps.put(author);
						}
					}
					if(!deps.isEmpty()) {
						obj.put("authors", deps);
					}
				} catch(NullPointerException npe) {
					syserr("Invalid .ds candidate: "+script.getName());
					continue;
				}
				BIDs.add(ctx.getBrowserId());
				arr.put(obj);
				sysout("Added "+fl.getName()+" to index.");
			} else {
				sysout("Duplicate BID found in "+script.getName()+": "+ctx.getBrowserId());
			}
		}
		try(FileOutputStream out = new FileOutputStream(indexJson)) {
			out.write(arr.toString().getBytes());
		} catch(IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Prints without a newline so that a following sysout, such as " ok.", finishes the same line.
	 */
	private static void sysouti(String ln) {
		System.out.print(ln);
		System.out.flush();
	}
	
	private static void sysout(String ln) {
		System.out.println(ln);
		System.out.flush();
	}
	
	private static void syserri(String ln) {
		System.err.print(ln);
		System.err.flush();
	}
	
	private static void syserr(String ln) {
		System.err.println(ln);
		System.err.flush();
	}

}
