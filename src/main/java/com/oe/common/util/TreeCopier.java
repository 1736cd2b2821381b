/*
 * A visitor for Files.walkFileTree started at the source root. preVisitDirectory recreates each
 * directory under target at the same relative path before that directory's files are visited.
 * visitFile then copies each file there, keeping its attributes.
 */
package com.oe.common.util;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Copies a directory tree from source to target; with overwrite false existing files are kept.
 */
public class TreeCopier extends SimpleFileVisitor<Path> {

	private final Path source;
	private final Path target;
	private final boolean overwrite;

	public TreeCopier(Path source, Path target, boolean overwrite) {
		this.source = source;
		this.target = target;
		this.overwrite = overwrite;
	}

	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
		// The relative path is resolved as a String, so source and target may belong to different
		// file system providers; createDirectories does not fail when the directory already
		// exists.
		Files.createDirectories(target.resolve(source.relativize(dir).toString()));
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		Path dest = target.resolve(source.relativize(file).toString());
		try {
			if (overwrite) {
				Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			} else {
				// Without REPLACE_EXISTING, an existing destination throws
				// FileAlreadyExistsException, which the catch below swallows, so the file is kept
				// and the walk goes on.
				Files.copy(file, dest, StandardCopyOption.COPY_ATTRIBUTES);
			}
		} catch (FileAlreadyExistsException ex) {
			// kept as it is
		}
		return FileVisitResult.CONTINUE;
	}
}
