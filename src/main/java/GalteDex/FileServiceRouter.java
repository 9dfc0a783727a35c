package GalteDex;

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

    public InputStream open(String path, String options, boolean throwNotFound) {
        RSBFileService fileService = selectService(path);
        return fileService.open(path, options, throwNotFound);
    }

    public OutputStream openWrite(String path, String options, boolean append) {
        RSBFileService fileService = selectService(path);
        return fileService.openWrite(path, options, append);
    }

    public void move(String pathSrc, String pathDest) {
        RSBFileService f = selectService(pathSrc);
        f.move(pathSrc, pathDest);
    }

    public void writeFile(String targetPath, String options, String targetExt) {
        FileServiceExt f = (FileServiceExt) selectService(targetPath);
        f.writeFile(targetPath, options, targetExt);
    }

    public void delete(String path) {
        RSBFileService f = selectService(path);
        f.delete(path);
    }

    public void moveFile(String path1, String path2, String srcExt) {
        FileServiceExt fsExt1 = (FileServiceExt) selectService(path1);
        FileServiceExt fsExt2 = (FileServiceExt) selectService(path2);
        fsExt1.moveFile(path1, path2, srcExt);
    }

    public void copyFile(String path1, String path2) {
        FileServiceExt f = (FileServiceExt) selectService(path1);
        f.copyFile(path1, path2);
    }

    public void createDir(String targetPath) {
        RSBFileService f = selectService(targetPath);
        f.createDir(targetPath);
    }

    public void appendFile(String sourcePath, String targetPath) {
        FileServiceExt f = (FileServiceExt) selectService(sourcePath);
        f.appendFile(sourcePath, targetPath);
    }

    public String getFileName(String path) {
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

        path = path.replace('\\', '/');

        boolean canConvertToUri = true;

        try {
            u = URI.create(path);
        }
        catch (Exception e) {
            canConvertToUri = false;
        }

        if (canConvertToUri) {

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
                service = RSBEngine.getNativeFileService(this.context);
            }
        }
        else {
            // Paths that are not valid URIs use the native file service.
            service = RSBEngine.getNativeFileService(this.context);
        }

        return service;
    }

	public FileInfo[] listFiles(String path, String pattern, String creds) {
		FileServiceExt serviceExt ;
		serviceExt = (FileServiceExt) selectService(path);
		return serviceExt.listFiles(path, pattern, creds);
	}

	public boolean exists2(String paths, String creds) {
		FileServiceExt serviceExt ;
		serviceExt = (FileServiceExt) selectService(paths);
		return serviceExt.exists2(paths, creds);
	}

	public String readText(String path, String options) {
		FileServiceExt serviceExt ;
		serviceExt = (FileServiceExt) selectService(path);
		return serviceExt.readText(path, options);
	}

	public String readAll(String path) {
		FileServiceExt serviceExt ;
		serviceExt = (FileServiceExt) selectService(path);
		return serviceExt.readAll(path);
	}

}
