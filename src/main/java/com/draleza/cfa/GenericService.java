/*
 * Describes and calls one named service whose parameter layout comes from the server rather than
 * from code. On init it binds the Service to the name, reads the service info string, sizes the
 * Service's parameter lists and registers each parameter with it. At the same time it builds
 * per-usage name tables and value vectors in this object. Callers set inputs by index or by
 * case-insensitive name, then call execute to push the non-null inputs and pull all outputs. They
 * then call fetch repeatedly to copy each result row into the result-set vector.
 */
package com.draleza.cfa;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class represents a service in a purely generic sense.
 * It has no intrinsic knowledge about the service it represents.
 * This class should be used in place of a ServiceProxy for the service to allow access to
 * the service details generically.
 */
public class GenericService extends ServiceProxy2
{
    /**
     * The name passed to service.init; fixed at construction.
     */
    private String serviceName;
    /**
     * Value slots indexed like the Service's input, output and result parameters; sized in init
     * and holding null until set.
     */
    private Vector  inParams = null;
    private Vector  outParams = null;
    private Vector  rsetParams = null;
    /**
     * Maps each lower-cased parameter name to its index, so name lookups ignore case.
     */
    private Map     inParamTab      = null;
    private Map     outParamTab     = null;
    private Map     rsetParamTab    = null;
    /**
     * Counts set by getParamInfo and used as the sizes of every array and vector for that usage.
     */
    private int     inParamCount;
    private int     outParamCount;
    private int     rsetParamCount;
    private String[]  inParamNames      = null;
    private String[]  outParamNames     = null;
    private String[]  rsetParamNames    = null;

    /**
     * Usage codes read from the fifth field of each input/output definition; result-set
     * definitions are given USAGE_RSET here in the code.
     */
    private final static int USAGE_INPUT  = 1;
    private final static int USAGE_OUTPUT = 2;
    private final static int USAGE_RSET   = 3;

    /**
     * One parsed parameter definition, kept only until the Service and the tables are filled.
     */
    class ParamDef
    {
         String name;
         int    type;
         int    prec;
         int    scale;
         int    usage;
    }


    /**
     * creates a generic service for the named service
     * @param servicename the name of the service to create connection to
     * @throws CFAException
     */
    GenericService (String servicename) throws CFAException
    {
        serviceName = servicename;
    }


    /**
     * obtains the parameter information about the service
     * @param svcinfo - string describing service
     */
    private void getParamInfo (String svcinfo)
    {
        // The info is a semicolon-separated token list: a leading token, a count, five fields per
        // input/output parameter, another token, a count, four fields per result-set parameter,
        // and a final token. For "S;1;amt;2;8;2;1;R;0;X" it reads one input, amt, with type 2,
        // precision 8 and scale 2, and no result-set parameters.
        StringTokenizer info = new StringTokenizer (svcinfo, ";");
        int             count = 0;
        ParamDef        p;
        Vector params = new Vector();
        int i;
        int inIdx = 0, outIdx = 0, rsetIdx = 0;
        inParamCount = 0;
        outParamCount = 0;
        rsetParamCount = 0;
        try
        {
            info.nextToken();            // skip leading token
            // read input and output parameters;
            count = Integer.parseInt (info.nextToken());
            for (i = 0; i < count; i++)
            {
                p = new ParamDef();
                p.name      = info.nextToken();
                p.type      = Integer.parseInt (info.nextToken());
                p.prec      = Integer.parseInt (info.nextToken());
                p.scale     = Integer.parseInt (info.nextToken());
                p.usage     = Integer.parseInt (info.nextToken());
                params.add (p);
                // Any usage other than input in this first list is counted as output.
                if (p.usage == USAGE_INPUT)
                    inParamCount++;
                else
                    outParamCount++;
            }
            info.nextToken();            // skip token before result-set parameters
            // read result-set parameters;
            count = Integer.parseInt (info.nextToken());
            for (i = 0; i < count; i++)
            {
                p = new ParamDef();
                p.name      = info.nextToken();
                p.type      = Integer.parseInt (info.nextToken());
                p.prec      = Integer.parseInt (info.nextToken());
                p.scale     = Integer.parseInt (info.nextToken());
                p.usage     = USAGE_RSET;
                params.add (p);
                rsetParamCount++;
            }
            // This token must still be present; otherwise parsing fails like any other short
            // input.
            info.nextToken();            // return definitions
        }
        catch (NoSuchElementException e)
        {
            // A NoSuchElementException from missing tokens is rethrown as is, and a
            // NumberFormatException from a non-numeric field also escapes; ServiceProxy2.init
            // wraps either one in a CFAException.
            throw e;
        }
        // size the service's parameter lists now the counts are known
        service.reInit (inParamCount, outParamCount, rsetParamCount);

        // loop through the parameter definitions and init the service
        Iterator it = params.iterator();
        inParamTab = new Hashtable();
        outParamTab = new Hashtable();
        rsetParamTab = new Hashtable();
        inParamNames = new String [inParamCount];
        outParamNames = new String [outParamCount];
        rsetParamNames = new String[rsetParamCount];

        // Definitions are visited in server order, so each usage's indexes follow the order its
        // parameters appeared; a repeated name keeps its last index in the table but fills both
        // array slots.
        while (it.hasNext())
        {
            p = (ParamDef)it.next();
            switch (p.usage)
            {
                case USAGE_INPUT :
                    inParamTab.put (p.name.toLowerCase(), new Integer (inIdx));
                    inParamNames[inIdx] = p.name;
                    service.initInParameter (inIdx++, p.name, p.type, p.prec, p.scale);
                    break;
                case USAGE_OUTPUT :
                    outParamTab.put (p.name.toLowerCase(), new Integer (outIdx));
                    outParamNames[outIdx] = p.name;
                    service.initOutParameter (outIdx++, p.name, p.type, p.prec, p.scale);
                    break;
                case USAGE_RSET :
                    rsetParamTab.put (p.name.toLowerCase(), new Integer (rsetIdx));
                    rsetParamNames[rsetIdx] = p.name;
                    service.initResultParameter (rsetIdx++, p.name, p.type, p.prec, p.scale);
                    break;
            }
        }
    }

    /**
     * initialise the connection to the service
     * @throws CFAException
     */
    protected void init() throws CFAException
    {
        // Zero counts are given because the real counts are known only after the service info is
        // read; reInit in getParamInfo then sizes the lists.
        service.init (serviceName, 0, 0, 0);
        getParamInfo (service.getServiceInfo());

        // create the storage for the parameter values
        inParams = new Vector();
        outParams = new Vector();
        rsetParams = new Vector();
        // setSize fills the vectors with nulls, so every slot exists and can be set by index
        // before any value is given.
        inParams.setSize (inParamCount);
        outParams.setSize (outParamCount);
        rsetParams.setSize (rsetParamCount);
    }


    /**
     * Given a name of a parameter look it up in the correct table
     * @param table - hashmap to search (IN, OUT, RSET)
     * @param name - the name to search for
     * @return int index of the parameter
     */
    private int lookup (Map table, String name)
    {
        // The name must be one from the service info; it is lower-cased to match the table keys,
        // so "AMT" finds "amt".
        return ((Integer) table.get (name.toLowerCase())).intValue();
    }



    /**
     * Generic parameter handling by index
     */

    public void setInParam (int index, Object o)
    {
        // The index runs from 0 to getInParamCount() minus one; the value is held here and is sent
        // to the Service only by execute.
        inParams.set (index, o);
    }

    public Object getOutParam (int index)
    {
        return outParams.get (index);
    }

    public Object getRsetParam (int index)
    {
        return rsetParams.get (index);
    }

    /**
     * Generic parameter handling by name
     */

    public void setInParam (String name, Object o)
    {
        setInParam (lookup (inParamTab, name), o);
    }

    public Object getOutParam (String name)
    {
        return getOutParam (lookup (outParamTab, name));
    }

    public Object getRsetParam (String name)
    {
        return getRsetParam (lookup (rsetParamTab, name));
    }



    /**
     * Execute the service using the current set of parameters in the parameter vector
     */
    public void execute () throws CFAException
    {
        int             i;
        Object          o;

        // In test mode no Service exists, so nothing is sent, as in ServiceProxy2's fetch and drop.
        if (isTest()) return;
        // push parameters
        for (i = 0; i < inParamCount; i++)
        {
            o = inParams.get (i);
            // Null slots are skipped, so inputs that were never set are not sent.
            if (o != null)
                service.setInputObj (i, o);
        }

        // Outputs are read only after the call, and they replace all previous output values.
        service.execute();

        // pop output parameters
        for (i = 0; i < outParamCount; i++)
               outParams.set (i, service.getOutputObj (i));
    }

    /**
     * fetch the next/initial chunk of data for the service
     * @return true or false
     * @throws CFAException
     */
    public boolean fetch() throws CFAException
    {
        // In test mode no Service exists and no row is returned, as in ServiceProxy2.
        if (isTest()) return false;
        // On false, the result-set vector keeps the previous row's values.
        if (service.fetch())
        {
            for (int i=0 ; i < rsetParamCount; i++)
            {
                // Each result column is copied, in index order, into the slot with the same index.
                rsetParams.set (i, service.getResultObj(i));
            }
            return true;
        }
        else
        {
            return false;
        }
    }



    /**
     * Accessor methods for the parameter counts
     */
    public int getInParamCount()
    {
        return inParamCount;
    }

    public int getOutParamCount()
    {
        return outParamCount;
    }

    public int getRsetParamCount()
    {
        return rsetParamCount;
    }


    /**
     * Accessor methods for the arrays of parameter names
     */

    public String[] getInParamNames()
    {
        return inParamNames;
    }

    public String[] getOutParamNames()
    {
        return outParamNames;
    }

    public String[] getRsetParamNames()
    {
        return rsetParamNames;
    }



}
