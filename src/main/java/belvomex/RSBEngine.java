package belvomex;

import GalteDex.FileServiceExt;
import GalteDex.NativeFileServiceImpl;
import GalteDex.RsbEngineBridge;
import GalteDex.ScriptContext;

public class RSBEngine extends RsbEngineBridge
{
  /**
   * Empty: calling it performs no check.
   */
  public static void checkLicence()
  {

  }
  
  /**
   * Returns a new file service bound to the given context on every call.
   */
  public static FileServiceExt getNativeFileService(ScriptContext ctx)
  {
    return new NativeFileServiceImpl(ctx);
  }

  public RSBEngine(String aRootDirectory, String aLibDirectory)
  {
    super(aRootDirectory, aLibDirectory);
  }
    
  public RSBEngine()
  {
    super();
  }
  
  
}
