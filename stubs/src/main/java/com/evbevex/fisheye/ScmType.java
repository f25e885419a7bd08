// Stand-in for the host's ScmType.
package com.evbevex.fisheye;

public enum ScmType
{
    CVS, SVN, P4, GIT, HG
}
