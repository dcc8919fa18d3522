/*
 * Formats a throwable and its chain of causes as text laid out like a printed Java stack trace,
 * keeping at most a given number of frames per throwable. getStackTrace writes the class name and
 * message once, then one "at method(file:line)" line per kept frame, notes how many frames were
 * dropped, and recurses into the cause with the same cap.
 */
package jaltenix.fd.plugin.core.utils;

/**
 * Utility functions for formatting exceptions.
 */

public final class FlexExceptionUtil
   {
   //================================
   // Constructor
   //================================
   private FlexExceptionUtil()
      {
      }
   
   //================================
   // Methods
   //================================
   public static String getStackTrace( Throwable pException, int pMaxStackDepth )
      {
      StringBuffer sb = new StringBuffer();
      
      boolean first = true;
      int maxStackDepth = pMaxStackDepth;
      StackTraceElement[] elements = pException.getStackTrace();
      // Clamps the cap to the frames available; with 30 frames and a cap of 10, ten lines are
      // written followed by "... 20 more".
      if (elements.length < maxStackDepth)
         maxStackDepth = elements.length; 
      for (int i = 0; (i < maxStackDepth); i++)
         {
         StackTraceElement element = elements[i];
         String fileName = element.getFileName();
         String methodName = element.getMethodName();
         int lineNumber = element.getLineNumber();
         // The header is written only inside this loop, so a throwable with no frames, or a cap of
         // zero or less, adds no text of its own.
         if (first)
            {
            sb.append(pException.getClass().getName());
            String message = pException.getMessage();
            if (message != null && message.length()>0 )
               {
               sb.append(" - ");
               sb.append(message);
               }
            first = false;
            }
         sb.append("\n");
         sb.append("\tat ");
         sb.append(methodName);        
         sb.append("(");
         sb.append(fileName);
         sb.append(":");
         sb.append(lineNumber);
         sb.append(")");
         // Show how many remaining elements exist in the stack
         if ((i == (maxStackDepth-1)) && (elements.length > maxStackDepth))
            {
            sb.append("\n\t... ");
            sb.append(elements.length-maxStackDepth);
            sb.append(" more\n");
            }
         }
      Throwable cause = pException.getCause();
      if (cause!=null)
         {
         // The cause starts on a line of its own.
         if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n')
            sb.append("\n");
         sb.append("Caused by: ");
         sb.append(getStackTrace(cause, pMaxStackDepth));
         }
      return sb.toString();
      }
   
   }
