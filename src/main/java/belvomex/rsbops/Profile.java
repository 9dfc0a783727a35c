package belvomex.rsbops;

import GalteDex.ContextAdapter;
import GalteDex.ProfileSettings;
import GalteDex.RequestScope;
import GalteDex.ScriptContext;
import GalteDex.Session;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import belvomex.RSBContext;
import belvomex.RSBEngine;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

/** Manages profile settings.
  */
public class Profile implements RSBOperation {

  private String userName = null;
  private static Hashtable itemCache = new Hashtable();

  // read/write lock guarding the item cache
  private static final ReadWriteLock rwl = new ReentrantReadWriteLock();
  private static final Lock r = rwl.readLock();
  private static final Lock w = rwl.writeLock(); 

  /** Return the description of this operation.
    * @return The description of this operation.
    */
  public String info() {
    StringBuffer fields = new StringBuffer();      
    fields.append("<rsb:info desc='Manages BelvoMex profile settings.'>");
    fields.append("<ns prefix='profile' name='http://www.belvomex.com/ns?ProfileOps/v1'/>");
    fields.append("<input name=action desc='The action to be performed on the profile.' values='get, update, delete, replace' default='get' req='true'/>");
    fields.append("<input name=profile:* desc='The profile attribute to be manipulated.'/>");
    fields.append("<output name=profile:* desc='The profile as a result of the action.'/>");
    fields.append("</rsb:info>");
    return fields.toString();
  }
  
  /** Execute the operation passed in the name. Get the Input arguments from the
    * items data and set the result back to the items data. If any output collection
    * elements are required then create them.
    * @param context [INPUT/OUTPUT] The current context (prepared elsewhere).
    */
  public void exec(RSBContext context) {
    
    ScriptContext scriptContext = ((ContextAdapter)context).getContext();
    Hashtable profileItem = (new ProfileSettings(scriptContext.state.baseDir)).getSettings();
    RSBItem outputItem = context.getOutputItem();
    RSBItem globalsItem = context.createItem();
    globalsItem.copyFrom(outputItem);

    // for a "get" the profile of the current user (or the global one) is
    // served from the cache; otherwise the profile event is called and
    // the cache is refreshed
    String curUser = getCurrentUser();
    String action =context.getInput("action");
    boolean isCached = false;
   
    r.lock(); 
    try { 
        if (action.toLowerCase().equals("get") && curUser != null && 
                                                  curUser.length() > 0 && 
                                                  itemCache.containsKey(curUser)) {
      outputItem.copyFrom((RSBItem)itemCache.get(curUser)); 
      isCached = true;
    } else if (action.toLowerCase().equals("get") && 
                 (curUser == null || curUser.length() == 0) &&
                  itemCache.containsKey("_global")) { 
      outputItem.copyFrom((RSBItem)itemCache.get("_global"));
      isCached = true; 
    } 
    } finally {
      r.unlock();
    }

    if (isCached == false) { // not cached: call the event "profile"
      w.lock(); 
      try {
        RSBEngine engine = new RSBEngine(scriptContext.state.baseDir, scriptContext.state.outputDir);
        // the profile is provided through an event, if one is defined
        if (engine.checkEventExists("profile")) {

          RSBItem profileInput = engine.createItem();
          profileInput.copyFrom(context.getInputItem());
          // the caller's values sit in the input's child items, which copyFrom leaves out
          String[] inputNames = context.getInputItem().listAttrs(null);
          for(int counter = 0; counter < inputNames.length; ++counter)
            profileInput.setAttr(inputNames[counter], context.getInput(inputNames[counter]));
          profileInput.setAttr("user", curUser);
          profileInput.setAttr("action",action);

          // now call the event synchronously
          engine.callEventSync("profile", profileInput);
          RSBItem profileResult [] = engine.getLastResult();

          // a missing result means the event failed
          if (profileResult == null) {
            throw new RSBException("rsbProfile", "An unexpected exception happened in profile event.");
          }

          // non-zero array is returned
          if (profileResult != null && profileResult.length > 0) {
            RSBItem returnedItem = profileResult[0];
            for(int counter = 0; counter < returnedItem.listAttrs().length; ++counter) {
              String attrName = returnedItem.listAttrs()[counter];
              if (attrName.startsWith("profile:")) {
                outputItem.setAttr(attrName, returnedItem.getAttr(attrName));

                // remember global attributes so they can be merged into the global profile
                if (attrName.endsWith("_global")) {
                  globalsItem.setAttr(attrName, returnedItem.getAttr(attrName)); 
                }
              } 
            }
          }
        }

        RSBItem cachedItem = context.createItem();
        cachedItem.copyFrom(outputItem);
        if (curUser != null && curUser.length() != 0) {
          if (curUser != null && curUser.length() > 0) {
            itemCache.put(curUser, cachedItem); 
            // merge the returned globals into the global profile
            RSBItem fullItem = (RSBItem)itemCache.get("_global");
            if (fullItem != null) {
              fullItem.copyFrom(globalsItem);
            }
          }
        } else {
          // no user: the global scoped profile is effective
          itemCache.put("_global", cachedItem);
        } 

      } finally {
        w.unlock();
       }
     }

    // overwrite with any profile settings defined locally
    Enumeration localizedProfileItems = profileItem.keys();
    while (localizedProfileItems.hasMoreElements()) {
      String attribName = (String)localizedProfileItems.nextElement();
      outputItem.setAttr("profile:"+attribName, (String)profileItem.get(attribName));
    }

    // push the output item
    context.pushItem();
  }

  /** Gets the name of the authenticated session user, if any.
    */
  private String getCurrentUser() {
    String curuser = null;
    Session sess = RequestScope.getSession();
    if (sess != null && sess.isAuthenticated()) {
      curuser = sess.getUserName();
    }
    return curuser;
  }
    
}
