/*
 * Lists the paper formats as long side (height) and short side (width) in millimetres, with the
 * constructor taking height first; Unknown reuses the A4 figures so it still yields a size.
 */
package nz.co.raltaro.converter.svg;

enum PaperSize {
	A4 (297,210)
	,A5 (210,148)
	,USLetter (279.4,215.9)
	,USLegal (355.6,215.9)
	,Unknown (297,210);
	
	private double height;
    private double width;
    
    public double getHeight()
    {
        return height;
    }
    public double getWidth()
    {
        return width;
    }
    /**
     * Returns the horizontal page extent, e.g. A4 landscape gives 297 and portrait gives 210.
     */
    public double getDimension(boolean isLandscape)
    {
    	if (isLandscape) {
    		return height;
    	} else {
    		return width;
    	}
    	
    }
    
    PaperSize(double height, double width)
    {
        this.height = height;
        this.width = width;
    }
}
