/*
 * Builds a list of Genre objects from the genre_data array, converting each element through
 * toGenre.
 */
package melbevel.core.english.util.jsonconverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import melbevel.core.english.model.Genre;

/**
 * GenreのJsonコンバータ.
 */
public class GenreJSONConverter {

    /**
     * JsonからGenreリストを作成する
     *
     * @param genreData bodyのJson.
     * @return Genreリスト.
     * @throws JSONException JSON変換エラー.
     */
    public static List<Genre> toGenreList(JSONObject genreData) throws JSONException {
        List<Genre> genres = new ArrayList<>();

        JSONArray genreArray = genreData.getJSONArray("genre_data");
        for (int i = 0; i < genreArray.length(); i++) {
            JSONObject genreObj = genreArray.getJSONObject(i);

            Genre genre = GenreJSONConverter.toGenre(genreObj);
            genres.add(genre);
        }

        return genres;
    }

    public static Genre toGenre(JSONObject json) throws JSONException {
        Genre genre = new Genre();
        // [dc] 0：選択解除状態, 1：選択状態
        genre.setDefaultOn(json.getInt("dc") == 1);
        genre.setCode(json.getString("genre_cd"));
        genre.setName(json.getString("genre_category"));
        // カンマ区切りの文字列を配列化。
        genre.setCodeArray(genre.getCode().split(","));

        return genre;
    }
}
