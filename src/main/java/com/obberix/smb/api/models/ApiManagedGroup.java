/*
 * Managed group entry; its id selects the endpoint for that group's schedule blocks.
 */
package com.obberix.smb.api.models;

public class ApiManagedGroup {
    public int id;
    public String name;
    public boolean schedule_slaved_to_brand;
}
