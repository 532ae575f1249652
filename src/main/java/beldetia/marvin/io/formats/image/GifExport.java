/*
 * A module that holds an image; its modfunc ignores its argument and returns null.
 */
package beldetia.marvin.io.formats.image;

import beldetia.marvin.util.MarvinModule;

import java.awt.Image;

public class GifExport extends MarvinModule {


	Image image;

	public Object modfunc(Object o){

		return null;
	}
}
