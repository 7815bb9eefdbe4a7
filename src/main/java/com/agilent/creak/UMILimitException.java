package main.java.com.agilent.creak;

/**
 * Thrown when the UMI family size limit is reached.
 */
public class UMILimitException extends Exception {

   /**
    * Checked exception whose message carries the family size limit.
    */
   public UMILimitException(String message) {
      super(message);
   }
}
