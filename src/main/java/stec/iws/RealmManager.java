package stec.iws;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Creates each realm of iws.realms (realms.ini, realm name=parameters) once, when first asked for.
 */
public final class RealmManager {

  private static final String copyright = "Copyright (c) 1998-2002 Example Software. All rights reserved.";

  /** The realms created so far, by name */
  private static Hashtable realms = new Hashtable();

  /**
   * @param name A realm name of realms.ini
   * @return The realm, or null if realms.ini has no such name
   * @exception Exception Thrown if the realm's files cannot be read
   */
  public static final synchronized Realm getRealm(String name) throws Exception {
    Realm realm = (Realm) realms.get(name);
    if (realm == null) {
      String params = (iws.realms == null) ? null : (String) iws.realms.get(name);
      if (params == null) {
        return(null);
      }
      realm = new Realm(Utils.parseParameters(params));
      realms.put(name, realm);
    }
    return(realm);
  }

  /**
   * Destroys every realm; the next getRealm creates it again.
   */
  public static final synchronized void destroyAll() {
    for (Enumeration e = realms.elements(); e.hasMoreElements();) {
      ((Realm) e.nextElement()).destroy();
    }
    realms.clear();
  }

}
