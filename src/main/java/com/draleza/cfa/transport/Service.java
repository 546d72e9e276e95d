/*
 * Wraps one named remote service reached through its application's pipe. init sends a "service"
 * command with the application handle and the name, then stores the returned handle and info
 * string and sizes the input, output and result slot arrays. Each slot must then be filled through
 * the matching initInParameter, initOutParameter or initResultParameter call before values are set
 * or read. execute sends every input and reads one byte block back per output, in slot order.
 * After that, fetch reads result rows from a separate buffer until the end marker arrives, and
 * drop releases the handle and detaches from the application.
 */
package com.draleza.cfa.transport;

import com.draleza.cfa.CFAException;

/*
*   CLASS: Service
*/

   public final class Service {

      /**
       * Supplies the pipe and the application handle; drop sets it to null.
       */
      private Application application;

      private String name;
      /**
       * Slot arrays indexed by parameter number; entries stay null until the matching
       * initXxxParameter call fills them.
       */
      private DataItem[] Inputs;
      private DataItem[] Outputs;
      private DataItem[] Results;
      /**
       * Handle returned by the remote side in init and sent with every execute, fetch and drop
       * command.
       */
      private int handle;
      private Pipe pipe;
      /**
       * Created only when there is at least one result slot; fetch throws before reaching it when
       * Results is empty.
       */
      private PipeBuffer fetch_buf;
      private String ErrorMsg;

      /**
       * Set to true by execute and back to false when fetch reads the end marker or drop runs.
       */
      private boolean haveMoreData = false;

        private String serviceInfo = null;

      // private constructor
      private Service() {}

      protected Service( Application application ) {
         this.application = application;
         ErrorMsg = "";
      }


      /**
       * The reply is read in the order it was written, an int handle and then the info string, so
       * reordering these reads would misparse it.
       */
      public void init( String name, int num_inputs, int num_outputs, int num_results ) throws CFAException {

         pipe = application.getPipe();

         this.name = name;

         Inputs = new DataItem[ num_inputs ];
         Outputs = new DataItem[ num_outputs ];
         Results = new DataItem[ num_results ];

         if ( num_results > 0 ) {
            fetch_buf = new PipeBuffer();
         }

         pipe.putCmd( "service" );
         pipe.putInt( application.getHandle() );
         pipe.putStr( this.name );
         pipe.exchange();

         handle = pipe.getInt();

            serviceInfo = pipe.getStr();

      }

        public String getServiceInfo() {
            return serviceInfo;
        }

      /**
       * Sends nothing and keeps the handle; the new arrays are all null, so every slot must be
       * initialised again.
       */
      public void reInit( int num_inputs, int num_outputs, int num_results ) {

         Inputs = new DataItem[ num_inputs ];
         Outputs = new DataItem[ num_outputs ];
         Results = new DataItem[ num_results ];

         if ( num_results > 0 ) {
            fetch_buf = new PipeBuffer();
         }

      }

      /**
       * Fields are nulled only after the exchange and removal, so any later call that uses the
       * pipe throws a NullPointerException.
       */
      public void drop() throws CFAException {

         pipe.putCmd( "drop" );
         pipe.putInt( handle );
         pipe.exchange();

         application.removeService( this );

         application = null;
         pipe = null;
         fetch_buf = null;

         haveMoreData = false;
      }


      /**
       * An index outside the array sized in init or reInit throws ArrayIndexOutOfBoundsException.
       */
      private void add_data( DataItem[] ary, int idx, String name, int type, int length, int decimals ) {

         ary[ idx ] = new DataItem( name, type, length, decimals );
      }

      public void initInParameter( int num, String name, int type, int length, int decimals ) {
         add_data( Inputs, num, name, type, length, decimals );
      }

      public void initOutParameter( int num, String name, int type, int length, int decimals ) {
         add_data( Outputs, num, name, type, length, decimals );
      }

      public void initResultParameter( int num, String name, int type, int length, int decimals ) {
         add_data( Results, num, name, type, length, decimals );
      }



      /**
       * A null string is sent as an empty string, and setInputBin sends null as a zero-length
       * array.
       */
      public void setInputStr( int num, String value ) {

         if ( value != null ) {
            Inputs[ num ].setValueStr( value );
         } else {
            Inputs[ num ].setValueStr( "" );
         }
      }

      public void setInputBin( int num, byte[] value ) {

         if ( value != null ) {
            Inputs[ num ].setValueBin( value );
         } else {
            Inputs[ num ].setValueBin( new byte[0] );
         }
      }

      public void setInputInt( int num, int value ) {

         Inputs[ num ].setValueInt( value );
      }

      public void setInputDbl( int num, double value ) {

         Inputs[ num ].setValueDbl( value );
      }

      public void setInputBool( int num, boolean value ) {

         Inputs[ num ].setValueBool( value );
      }

      public void setInputObj( int num, Object value ) {

         Inputs[ num ].setValueObj( value );
      }


      /**
       * Output getters return what the last execute decoded into each slot.
       */
      public String getOutputStr( int num ) {

         return Outputs[ num ].getValueStr();
      }

      public byte[] getOutputBin( int num ) {

         return Outputs[ num ].getValueBin();
      }

      public int getOutputInt( int num ) {

         return Outputs[ num ].getValueInt();
      }

      public double getOutputDbl( int num ) {

         return Outputs[ num ].getValueDbl();
      }

      public boolean getOutputBool( int num ) {

         return Outputs[ num ].getValueBool();
      }

      public Object getOutputObj( int num ) {

         return Outputs[ num ].getValueObj();
      }


      public String getResultStr( int num ) {

         return Results[ num ].getValueStr();
      }

      public byte[] getResultBin( int num ) {

         return Results[ num ].getValueBin();
      }

      public int getResultInt( int num ) {

         return Results[ num ].getValueInt();
      }

      public double getResultDbl( int num ) {

         return Results[ num ].getValueDbl();
      }

      public boolean getResultBool( int num ) {

         return Results[ num ].getValueBool();
      }

      public Object getResultObj( int num ) {

         return Results[ num ].getValueObj();
      }


      /**
       * With two inputs the request is "execute", handle, bytes0, 0, bytes1, 0; the zero byte
       * follows each input's bytes.
       */
      public void execute() throws CFAException {

         pipe.putCmd( "execute" );
         pipe.putInt( handle );

         for ( int idx = 0; idx < Inputs.length; ++idx ) {

            pipe.putBytes( Inputs[ idx ].getBytes() );
            pipe.putByte( (byte)0 );
         }

         pipe.exchange();

         // One getBytes per output slot in index order, so the slot count must match what the
         // remote side returns.
         for ( int idx = 0; idx < Outputs.length; ++idx ) {

            Outputs[ idx ].setBytes( pipe.getBytes() );
         }

         haveMoreData = true;
      }


      /**
       * Returns true when a row was loaded into Results and false at the end of data; after a
       * false result, another call throws until execute runs again.
       */
      public boolean fetch() throws CFAException {

         if ( Results.length == 0 ) {
            // raise CFAException
            throw new CFAException( "fetch: results not defined for this service" );
         }

         if ( haveMoreData != true ) {
            throw new CFAException( "fetch: No more data to read" );
         }

         check_fetch_buf();

         // A record length of -1 marks the end of the result rows.
         if ( fetch_buf.getRecLen() != -1 ) {

            for ( int idx = 0; idx < Results.length; ++idx ) {

               // Each result slot takes the next byte block from the buffer in order.
               Results[ idx ].setBytes( fetch_buf.getBytes() );
            }

         } else {

            haveMoreData = false;
         }

         return haveMoreData;
      }


      /**
       * A new "fetch" request goes out only once the buffer is drained, so rows left over from an
       * earlier reply are read first.
       */
      private void check_fetch_buf() throws CFAException {

         if ( fetch_buf.Empty() ) {

            fetch_buf.putCmd( "fetch" );
            fetch_buf.putInt( handle );
            pipe.exchange( fetch_buf );
         }
      }

      public String getErrorMsg() {
         return ErrorMsg;
      }
   }
