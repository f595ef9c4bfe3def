/*
 * Holds one search hit: text fields, an image URL, a type tag and an arbitrary payload.
 */
package app.ui;

public final class SearchResult {
    public String id;
    public String title;
    public String subtitle;
    public String description;
    public String imageUrl;
    public String type;
    public Object payload;

    /**
     * Equality and hashing use id only. Two results with the same id but a different type or title
     * are equal, and so are two with null ids.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || SearchResult.class != obj.getClass()) {
            return false;
        }
        SearchResult searchResult = (SearchResult) obj;
        String id = this.id;
        String otherId = searchResult.id;
        return id != null ? id.equals(otherId) : otherId == null;
    }

    @Override
    public final int hashCode() {
        String id = this.id;
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public final String toString() {
        // Prints only id, title and type.
        return new StringBuilder("SearchResult{id='").append(this.id).append("', title='").append(this.title).append("', type='").append(this.type).append("'}").toString();
    }
}
