// Stand-in for the phone's runtime: Displayable, only a type here.
package com.a.a.bi;

public abstract class k {
}
