/*
 * Holds server edition, version, user limits, tenant and key values in public fields, and toString
 * renders them as labelled lines separated by newlines.
 */
package com.obvefen.forms.client.util;

public class AutoLoginUserInfo {
    public String edition;
    public String version;
    public String revision;
    public String tenantId;
    public boolean designer;
    public String apiKey;
    public int maxUsers;
    public int maxNamedUsers;
    public String securityManagerName;
    
    @Override
    public String toString() {
        // Output order differs from field order, and a null String field prints as the text
        // "null".
        StringBuilder sb = new StringBuilder();
        sb.append("Server Edition: ").append(edition);
        sb.append('\n');
        sb.append("Version: ").append(version);
        sb.append('\n');
        sb.append("Revision: ").append(revision);
        sb.append('\n');
        sb.append("Max Concurrent Users: ").append(maxUsers);
        sb.append('\n');
        sb.append("Max Named Users: ").append(maxNamedUsers);
        sb.append('\n');
        sb.append("Tenant Id: ").append(tenantId);
        sb.append('\n');
        sb.append("Security Manager: ").append(securityManagerName);
        sb.append('\n');
        sb.append("Is Designer: ").append(designer);
        sb.append('\n');
        // The last line gets no trailing newline, so callers can append their own separator.
        sb.append("Apikey: ").append(apiKey);
        return sb.toString();
    }

}
