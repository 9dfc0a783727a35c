/*
 * Copies every query and form parameter into the "_input" item, then, only for a
 * multipart/form-data request, saves each uploaded file to a temporary file and records its path
 * in "_input" under "up_" plus the part name. The uploads are read from the servlet request of the
 * current RequestScope, not from SystemInfo.
 */
package GalteDex;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * Query and form parameters into "_input". A multipart upload is saved to a temporary file whose
 * path goes in "up_<name>", and state.formPost is set.
 */
public class FormRequestProcessor extends RequestProcessor
{
   public void process(ScriptContext context, SystemInfo info)
   {
      AttributeBag input = context.getOrCreateInternal("_input");
      // Clears whatever "_input" held before, so values from an earlier request in the same
      // context don't stay.
      input.removeAttribute("*");
      String[] names = info.listKeys();
      for ( int i = 0; i < names.length; i++ )
         assignAll(input, names[i], info.getParameterValues(names[i]));

      // Only the first listed content type decides; a type such as "multipart/form-data;
      // boundary=x" matches through the prefix test.
      String type = info.listTypes()[0];
      if ( type == null || !type.toLowerCase().startsWith("multipart/form-data") )
         return;
      context.state.formPost = true;
      HttpServletRequest request = RequestScope.current().getRequest();
      try
      {
         for ( Part part : request.getParts() )
         {
            // Parts without a submitted file name are plain fields and are skipped.
            if ( part.getSubmittedFileName() == null )
               continue;
            // The temp name ends with the last path segment of the submitted name, so "dir/a.txt"
            // gives a name ending in "_a.txt".
            File f = File.createTempFile("up_", "_" + new File(part.getSubmittedFileName()).getName());
            InputStream in = part.getInputStream();
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            in.close();
            input.assign("up_" + TextUtil.toSafeName(part.getName()), f.getAbsolutePath());
         }
      }
      catch (Exception ex)
      {
         // Any I/O or servlet failure is rethrown wrapped.
         throw new RsbStackTraceException(ex);
      }
   }
}
