package stec.iws;

import java.security.Principal;
import java.util.Hashtable;

import stec.lang.DString;

/**
 * A security realm: its users (user=password) and groups (group=user,user) read from the files
 * Constants names, or from those its parameters "users" and "groups" name.
 */
public final class Realm {

  private static final String copyright = "Copyright (c) 1998-2002 Example Software. All rights reserved.";

  private Hashtable users;
  private Hashtable groups;

  /**
   * @param params The realm's parameters from realms.ini, each value a String[]
   * @exception Exception Thrown if a file cannot be read
   */
  Realm(Hashtable params) throws Exception {
    Object file = params.get("users");
    users = Utils.load((file == null) ? Constants.USERS_CONFIG_FILE : ((String[]) file)[0]);
    file = params.get("groups");
    groups = Utils.load((file == null) ? Constants.GROUPS_CONFIG_FILE : ((String[]) file)[0]);
  }

  /**
   * @return true if the user is known and the password is its own
   */
  public final boolean checkUser(String user, String password) {
    String p = (String) users.get(user);
    return(p != null && p.equals(password));
  }

  /**
   * @return true if the user is listed in the group
   */
  public final boolean checkGroup(String group, String user) {
    String members = (String) groups.get(group);
    if (members != null) {
      for (int i = 0, count = DString.dcount(members, ','); i < count; i++) {
        if (DString.extract(members, ',', i).trim().equals(user)) {
          return(true);
        }
      }
    }
    return(false);
  }

  /**
   * @return The principal whose name is the user
   */
  public final Principal getPrincipal(final String user) {
    return(new Principal() {
      public String getName() {
        return(user);
      }

      public String toString() {
        return(user);
      }
    });
  }

  /**
   * Forgets users and groups, so no user passes once the realm is destroyed.
   */
  final void destroy() {
    users = new Hashtable();
    groups = new Hashtable();
  }

}
