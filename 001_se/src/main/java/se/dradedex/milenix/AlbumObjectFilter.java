package se.dradedex.milenix;

public interface AlbumObjectFilter {
	boolean accept(AlbumObject ao);
}
