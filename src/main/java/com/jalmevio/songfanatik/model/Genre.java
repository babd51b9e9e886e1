/*
 * Holds a genre's ID and label parsed from a JSON object, where missing keys become empty strings.
 * Two genres are equal when their IDs match, whatever their labels, so the ID alone decides set
 * and map membership.
 */
package com.jalmevio.songfanatik.model;

import org.json.JSONObject;

public class Genre {
    private final String genreID;

    private final String label;

    public Genre(JSONObject obj) {
        genreID = obj.optString("genre_id");
        label = obj.optString("label");
    }

    public String getGenreID() {
        return genreID;
    }

    public String getLabel() {
        return label;
    }

    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
        result = prime * result + genreID.hashCode();

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Genre other = (Genre) obj;
        return genreID.equals(other.genreID);
    }
}
