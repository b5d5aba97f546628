/*
 * Writes the given files and folders into a password-protected zip at a fixed target path, storing
 * entries uncompressed with 128-bit AES encryption, and returns that target file.
 */
package com.alvolor.boilerplate.utils;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class Zipper {
    private String password;
    private File targetZipFile;

    private static final String EXTENSION = "zip";

    public Zipper(File targetZipFile, String password) {
        this.targetZipFile = targetZipFile;
        this.password = password;
    }

    public File pack(ArrayList<File> filesToAdd, ArrayList<File> foldersToAdd, String comment) throws ZipException {
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_STORE); // set compression method to store compression
        parameters.setEncryptFiles(true);

        // Set the encryption method to AES Zip Encryption
        parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);

        // AES Key strength. Only valid if encryption method is set to Zip Constants.ENC_METHOD_AES
        parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_128);

        parameters.setPassword(password);
        // Hidden files inside added folders are included as well.
        parameters.setReadHiddenFiles(true);

        ZipFile zipFile = new ZipFile(targetZipFile);
        // Empty lists are skipped; each folder is added by its own call with the same parameters.
        if (filesToAdd.size() > 0)
            zipFile.addFiles(filesToAdd, parameters);

        if (foldersToAdd.size() > 0) {
            for (File folder : foldersToAdd) {
                zipFile.addFolder(folder, parameters);
            }
        }

        // Applied after the entries are written, and only when the comment is non-empty.
        if (!TextUtils.isEmpty(comment))
            zipFile.setComment(comment);

        return targetZipFile;
    }
}
