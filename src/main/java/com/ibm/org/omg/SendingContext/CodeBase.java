/*
 * Remote CodeBase operations on a repository id: a code base URL string, the full value
 * description, and the base ids.
 */
package com.ibm.org.omg.SendingContext;

import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;

public interface CodeBase extends org.omg.SendingContext.RunTime {
    String implementation(String repositoryId);

    FullValueDescription meta(String repositoryId);

    String[] bases(String repositoryId);
}
