/*
 * Holds one backup record with its fields kept as raw strings. The constructor fills every field
 * except name, which stays null until setName is called. Only id, user_id, size and created_at
 * have getters.
 */
package gr.cytaza.tachograph.models;

/**
 * One uploaded backup as the backups list returns it. Values are kept as the strings read from
 * the server JSON; size is in bytes. The name (the owner's full name) is set only for admins.
 */
public class Backup {
    private String id;
    private String user_id;
    private String user_type;
    private String link;
    private String size;
    private String downloaded;
    private String duration;
    private String created_at;
    private String updated_at;
    private String deleted_at;
    private String name;

    public Backup(String id, String user_id, String user_type, String link, String size, String downloaded,
                  String duration, String created_at, String updated_at, String deleted_at) {
        this.id = id;
        this.user_id = user_id;
        this.user_type = user_type;
        this.link = link;
        this.size = size;
        this.downloaded = downloaded;
        this.duration = duration;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.deleted_at = deleted_at;
    }

    /**
     * name is the only field that can change after construction; a caller that never sets it gets
     * no owner name.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return this.id;
    }

    public String getUser_id() {
        return this.user_id;
    }

    /**
     * Returned unparsed, so callers convert it themselves; for example, "2048" means 2048 bytes.
     */
    public String getSize() {
        return this.size;
    }

    /**
     * Kept exactly as the server sent it, with no date parsing here.
     */
    public String getCreated_at() {
        return this.created_at;
    }
}
