package engine.core.ui.panel;

import engine.core.res.ImageSet;

/**
 * Hands image packs to the panels that draw from them.
 */
public interface ImageSource {

	ImageSet getImageSet(int index);

	ImageSet getIconSet(int kind, int index);
}
