/*
 * Brand record nested in the user, with its name, id and customer type.
 */
package com.obberix.smb.api.models;

public class ApiBrand {
    public String name;
    public int id;
    public String customer_type;
}
