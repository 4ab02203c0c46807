package unnamed;

final class Adler32Checksum {
   static long updateAdler32(long adler, byte[] buffer, int offset, int length) {
      long result;
      if(buffer == null) {
         result = 1L;
      } else {
         long low = adler & 65535L;
         long high = adler >> 16 & 65535L;

         // the sums are reduced modulo 65521 after each block of at most 5552 bytes
         while(length > 0) {
            int chunk;
            if(length < 5552) {
               chunk = length;
            } else {
               chunk = 5552;
            }

            length -= chunk;

            while(chunk >= 16) {
               low += (long)(buffer[offset++] & 255);
               high += low;
               low += (long)(buffer[offset++] & 255);
               high += low;
               low += (long)(buffer[offset++] & 255);
               high += low;
               low += (long)(buffer[offset++] & 255);
               high += low;
               low += (long)(buffer[offset++] & 255);
               high += low;
               low += (long)(buffer[offset++] & 255);
               high += low;
               low += (long)(buffer[offset++] & 255);
               high += low;
               low += (long)(buffer[offset++] & 255);
               high += low;
               low += (long)(buffer[offset++] & 255);
               high += low;
               low += (long)(buffer[offset++] & 255);
               high += low;
               low += (long)(buffer[offset++] & 255);
               high += low;
               low += (long)(buffer[offset++] & 255);
               high += low;
               low += (long)(buffer[offset++] & 255);
               high += low;
               low += (long)(buffer[offset++] & 255);
               high += low;
               low += (long)(buffer[offset++] & 255);
               high += low;
               low += (long)(buffer[offset++] & 255);
               high += low;
               chunk -= 16;
            }

            if(chunk != 0) {
               do {
                  low += (long)(buffer[offset++] & 255);
                  high += low;
               } while(--chunk != 0);
            }

            low %= 65521L;
            high %= 65521L;
         }

         result = high << 16 | low;
      }

      return result;
   }
}
