/*
 * Maps a constant and digit count to a server category by exact match against a fixed table.
 */
package EvdeMex;

/**
 * The server's categories, each one constant computed to one digit count.
 */
public class SubmissionCategories{
	
	// Constant, decimal digits without commas, category.
	private static final String[][] CATEGORIES = {
		{"Pi", "25000000", "Pi-25m"},
		{"Pi", "1000000000", "Pi-1b"},
		{"Pi", "2500000000", "Pi-2.5b"},
		{"Pi", "5000000000", "Pi-5b"},
		{"Pi", "10000000000", "Pi-10b"},
	};
	
	// The category for that constant and digit count, or null where the server has none.
	public static String findCategory(String constant, String decimalDigits){
		// "2,500,000,000" becomes "2500000000" and matches Pi-2.5b; a null count becomes "null",
		// which matches no row.
		String digits = String.valueOf(decimalDigits).replace(",", "");
		for(String[] category : CATEGORIES){
			if(category[0].equals(constant) && category[1].equals(digits)){
				return category[2];
			}
		}
		return null;
	}
}
