/*
 * Bound service that serves the test lists from CFxATFDatabase through the TestPlan binder
 * interface. Each request copies the matching test cases into Test objects and hands the array to
 * the caller's AsyncCallback before the request returns.
 */
package com.pelvaria.atf;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

public class CFxATF extends Service
{
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Triggers the one-time folder scan when the service starts, so the first request does not pay
    // for it.
    CFxATFDatabase.instance();
  }

  @Override
  public IBinder onBind (Intent intent)
  {
    return new TestPlan.Stub()
    {
      // Copies the name and file path of each case. An empty list yields an empty array, which is
      // still delivered through cb.
      public void getPerformanceTests(AsyncCallback cb) throws RemoteException
      {
        List<CFxATFDatabase.CFxTestCase> perfOpenTests = CFxATFDatabase.instance().getPerfOpenTests();
        Test[] tests = new Test[perfOpenTests.size()];
        for (int i = 0; i < perfOpenTests.size(); i++)
        {
          tests[i] = new Test();
          tests[i]._name = perfOpenTests.get(i)._testName;
          tests[i]._fileName = perfOpenTests.get(i)._filePath;
        }
        cb.onSuccess(tests);
      }

      public void getOpenTests(AsyncCallback cb) throws RemoteException
      {
        List<CFxATFDatabase.CFxTestCase> openTests = CFxATFDatabase.instance().getOpenTests();
        Test[] tests = new Test[openTests.size()];
        for (int i = 0; i < openTests.size(); i++)
        {
          tests[i] = new Test();
          tests[i]._name = openTests.get(i)._testName;
          tests[i]._fileName = openTests.get(i)._filePath;
        }
        cb.onSuccess(tests);
      }
    };
  }
}
