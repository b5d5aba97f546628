package com.alvolor.malayalam_text_pic_editor_meme_troll_font_comment.overseas;

import com.alvolor.boilerplate.utils.FbbFileSystem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * One sticker pack entry of contents.json. Its files live in the sticker packs directory under a
 * folder named after the identifier, for example ".STICKER_PACKS/1000".
 */
public class StickerPack {

    String identifier;
    String name;
    String publisher;
    String trayImageFile;
    ArrayList<String> stickerImageFiles = new ArrayList<>();

    public int getId() {
        return Integer.parseInt(identifier);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public String getPublisher() {
        return publisher;
    }

    public File getStickerPackFolder() {
        return new File(FbbFileSystem.getStickerPacksDirectory(), identifier);
    }

    static StickerPack from(JSONObject json) throws JSONException {
        StickerPack stickerPack = new StickerPack();
        stickerPack.identifier = json.getString("identifier");
        stickerPack.name = json.getString("name");
        stickerPack.publisher = json.getString("publisher");
        stickerPack.trayImageFile = json.getString("tray_image_file");
        JSONArray stickers = json.getJSONArray("stickers");
        for (int i = 0; i < stickers.length(); i++) {
            stickerPack.stickerImageFiles.add(stickers.getJSONObject(i).getString("image_file"));
        }
        return stickerPack;
    }

    @Override
    public String toString() {
        return identifier + " : " + name + " : " + stickerImageFiles;
    }
}
