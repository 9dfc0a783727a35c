/*
 * Sends each file operation to a file service chosen from the path. http and https URIs go to an
 * HttpFileSystem, file URIs go to a NativeFileServiceImpl bound to the script context, and
 * everything else, including strings that are not valid URIs, goes to the engine's native file
 * service. A new service is picked on each call, so the router holds no state beyond the context.
 * The extended operations cast the chosen service to FileServiceExt and fail with
 * ClassCastException if it does not implement that interface.
 */
package GalteDex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import belvomex.RSBEngine;
import belvomex.RSBException;
import belvomex.RSBFileService;

/**
 * The service routes each file request to the correct file service based on the
 * path of the file: native, http/https, file.
 */
public class FileServiceRouter implements FileServiceExt {

    private ScriptContext context;

    public FileServiceRouter(ScriptContext sc) {
        this.context = sc;
    }

    public InputStream open(String path, String options, boolean throwNotFound) throws IOException {
        RSBFileService fileService = selectService(path);
        return fileService.open(path, options, throwNotFound);
    }

    public OutputStream openWrite(String path, String options, boolean truncate) throws IOException {
        RSBFileService fileService = selectService(path);
        return fileService.openWrite(path, options, truncate);
    }

    public void move(String pathSrc, String pathDest) {
        RSBFileService f = selectService(pathSrc);
        // The two-argument move picks its service from the source path only.
        f.move(pathSrc, pathDest);
    }

    public void move(String path, String target, String flags) {
        FileServiceExt f = (FileServiceExt) selectService(path);
        f.move(path, target, flags);
    }

    public void delete(String path) {
        RSBFileService f = selectService(path);
        f.delete(path);
    }

    public void copy(String path, String target, String flags) throws IOException {
        FileServiceExt sourceService = (FileServiceExt) selectService(path);
        FileServiceExt targetService = (FileServiceExt) selectService(target);
        // The copy is carried out by the service chosen for the source path, and the target path
        // is passed to it unchanged.
        sourceService.copy(path, target, flags);
    }

    public void delete(String path, String flags) throws IOException {
        FileServiceExt f = (FileServiceExt) selectService(path);
        f.delete(path, flags);
    }

    public void createDir(String targetPath) {
        RSBFileService f = selectService(targetPath);
        f.createDir(targetPath);
    }

    public void makeDir(String path, String flags) throws IOException {
        FileServiceExt f = (FileServiceExt) selectService(path);
        f.makeDir(path, flags);
    }

    public String getFileName(String path) throws IOException {
        RSBFileService f = selectService(path);
        return f.getFileName(path);
    }

    public long getLastModified(String fileName) {
        RSBFileService f = selectService(fileName);
        return f.getLastModified(fileName);
    }

    private RSBFileService selectService(String path) {
        URI u = null;

        RSBFileService service = null;

        // Backslashes become forward slashes only for choosing the service; the reassigned
        // parameter is local, so every service still receives the caller's original path.
        path = path.replace('\\', '/');

        boolean canConvertToUri = true;

        try {
            // URI.create rejects strings that break URI syntax, such as "C:/My Files/a.txt" with
            // its space, and those go to the native service.
            u = URI.create(path);
        }
        catch (Exception e) {
            canConvertToUri = false;
        }

        if (canConvertToUri) {

            // Scheme comparison is case-sensitive, so only lowercase "http", "https" and "file"
            // are recognized here.
            if (u.getScheme() != null
                    && (u.getScheme().equals("http") || u.getScheme().equals("https"))) {
                service = new HttpFileSystem();
            }
            else if (u.getScheme() != null && u.getScheme().equals("file")) {
                service = new NativeFileServiceImpl(this.context);
            }
            else if (!u.isAbsolute() && u.getScheme() != null) {
                throw new RSBException("file_service", "The URI scheme " + u.getScheme()
                        + " is not supported by file service.");
            }
            else {
                // Any other case ends here: a relative path with no scheme, or "C:/data/a.txt",
                // which parses with the scheme "C".
                service = RSBEngine.getNativeFileService(this.context);
            }
        }
        else {
            // Paths that are not valid URIs use the native file service.
            service = RSBEngine.getNativeFileService(this.context);
        }

        return service;
    }

	public FileInfo[] listFiles(String path, String pattern, String options) throws IOException {
		FileServiceExt serviceExt ;
		serviceExt = (FileServiceExt) selectService(path);
		return serviceExt.listFiles(path, pattern, options);
	}

	public boolean exists(String path, String options) {
		FileServiceExt serviceExt ;
		serviceExt = (FileServiceExt) selectService(path);
		return serviceExt.exists(path, options);
	}

	public String getEntryType(String path, String options) throws IOException {
		FileServiceExt serviceExt ;
		serviceExt = (FileServiceExt) selectService(path);
		return serviceExt.getEntryType(path, options);
	}

	public String getParentDirName(String path) {
		FileServiceExt serviceExt ;
		serviceExt = (FileServiceExt) selectService(path);
		return serviceExt.getParentDirName(path);
	}

}
