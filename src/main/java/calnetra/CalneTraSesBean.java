/*
 * Manages sale chances for a tenant schema. It inserts, updates and deletes rows of tba_calnetra,
 * keeps the stage catalogue in tba_salestage and a stage-change history in tba_salepropulsion, and
 * renders lists, statistics, charts and sales-target grids as XML or JSON text for the web front
 * end. Most public methods replace an empty tenant with "DBA" and use that name as the schema
 * prefix. They take either a DBManipulation1 or a pooled Connection from manager and release it in
 * finally under the key "usr"+tenant or "enter"+tenant. Failures are printed, usually logged, and
 * rethrown as EJBException. Adding a chance or changing its stage is followed by a history insert,
 * which the add and update methods perform themselves after the main statement succeeds, and
 * private lookups such as getStfnam and getGesnam open their own connection on every call.
 */
package calnetra;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import common.cache.urlfilter.UrlFilterCache;
import common.db.DBConnectionManager;
import common.db.DBManipulation1;
import common.log.Logger;
import common.utils.PrgForCstQry;
import common.utils.Utils;
import enterbean.EntSys;
import enterbean.MD5;

import enterepknl.OptSesEJBBean;
import enterepknl.SysInfSesBean;
import enterepknl.UsrPrmSesEJBBean;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.ejb.EJBException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Title: 销售机会
 */

public class CalneTraSesBean
{

    /**
     * Shared pool singleton. getConnection takes a pool name ("usr" for the business tables,
     * "enter" for the ts_usr user table) plus the tenant. freeConnection must receive the same two
     * strings concatenated, e.g. "usrDBA", to hand the connection back to the right pool.
     */
    DBConnectionManager manager = DBConnectionManager.getInstance();
    /**
     * Static, so every instance writes through one Logger; most catch blocks pass it the exception
     * message.
     */
    static Logger log = new Logger();
    /**
     * strCommonIP and strCommonUser are passed as the IP and user arguments of every log.writeLog
     * call in this class; both start empty.
     */
    String strCommonIP = "";
    String strCommonUser = "";

    /**
     * Empty lifecycle callbacks of the session bean contract. Every business method opens and
     * releases its own connection, so the bean holds no per-session resources and activation,
     * passivation and removal have nothing to restore or free.
     */
    public void ejbActivate() throws EJBException, RemoteException
    {
    }

    public void ejbPassivate() throws EJBException, RemoteException
    {
    }

    public void ejbRemove() throws EJBException, RemoteException
    {
    }


/************************加入一个销售机会******************************************************************************************************************************
 */
    public boolean addOneCalneTra(String tenantID,CalneTraBean salechanceinfo) {
    	// Inserts one chance and, when that succeeds, its first history row. It returns the result
    	// of the last statement run, so true means both inserts reported success. A null
    	// salechanceinfo returns false without touching the database. Field values are trimmed,
    	// nulls become "", and each quoted value goes through sqlText so embedded single quotes
    	// are doubled.
    	String strFunName="addOneCalneTra";
		
    	DBManipulation1 dbManipulation = null ;
    	// al_Tmp receives the rows of generated keys after the insert; al_Tmp2 ends up holding the
    	// last of those rows, whose first element is the new chance id.
    	ArrayList al_Tmp = new ArrayList();
		ArrayList al_Tmp2 = new ArrayList();
		
		StringBuffer strSql = new StringBuffer();
		boolean addflg      = false;

		String user = "";
		String gesnum = "";
		String subject = "";
		String createdate ="";
		String contractdate = "";
		String amt = "";
		String stageid = "";
		String possibility = "";
		String status = "";
		String remark = "";
		String findDate = "";

		try {
			dbManipulation= new DBManipulation1("usr",tenantID);
			if(tenantID==null || tenantID.equals(""))
				tenantID = "DBA";

			// With a null bean no SQL is built and addflg stays false.
			if(salechanceinfo != null)
			{

			
				// Every string field follows the same pattern: null becomes a default, anything
				// else is trimmed, so the SQL below never sees a Java null.
				user = salechanceinfo.getC_user();
				if(user==null)
					user="";
				else
					user = user.trim();
				
				gesnum = salechanceinfo.getC_gesnum();
				if(gesnum==null)
					gesnum="";
				else
					gesnum = gesnum.trim();
				
				subject = salechanceinfo.getC_subject();
				if(subject==null)
					subject="";
				else
					subject  = subject.trim();
				
				// An empty or missing contract date becomes the marker text "null", which the
				// VALUES clause later writes as an unquoted SQL NULL instead of an empty string
				// literal.
				contractdate = salechanceinfo.getC_contractdate();
				if(contractdate==null || contractdate.equals(""))
					contractdate="null";
				else
					contractdate = contractdate.trim();
			
				// A blank amount is stored as '0', so the amount column never receives an empty
				// string.
				amt = salechanceinfo.getC_amt();
				if(amt ==null || amt.equals(""))
					amt="0";
				else
					amt = amt.trim();
				
				stageid = salechanceinfo.getC_stageid();
				if(stageid==null)
					stageid="";
				else
					stageid = stageid.trim();
				
				possibility = salechanceinfo.getC_possibility();
				if(possibility==null)
					possibility="";
				else
					possibility = possibility.trim();

				// Only null is mapped to "-1"; an empty status string stays empty and is inserted
				// as ''.
				status = salechanceinfo.getStatus();
				if(status==null)
						status="-1";
				else
						status = status.trim();
				
				remark = salechanceinfo.getC_remark();
				if(remark==null)
					remark="";
				else
					remark = remark.trim();

				createdate = salechanceinfo.getC_createdate();
				if(createdate==null)
					createdate="";
				else
					createdate = createdate.trim();
				
				findDate = salechanceinfo.getC_findDate();
				if(findDate==null){
					findDate="";
				}else{
					findDate=findDate.trim();
				}
				
				//将随同新增的销售机会信息插入tba_salechance表中
				strSql.append("insert into ");
				// tenantID is concatenated as the schema qualifier, so the row lands in
				// <tenant>.tba_calnetra, e.g. DBA.tba_calnetra for the default.
				strSql.append(tenantID).append(".tba_calnetra "); 
				strSql.append("(");

				strSql.append("       c_user,");
				strSql.append("       c_gesnum,");
				strSql.append("       c_subject,");
				strSql.append("       c_createdate,");
				strSql.append("       c_contractdate,");
				
				strSql.append("       c_amt,");
				strSql.append("       c_stageid,");
				strSql.append("       c_possibility,");
				strSql.append("       c_status,");
				strSql.append("       c_remark,");
				strSql.append("       c_finddate,");
				strSql.append("       c_stagedate,");
				strSql.append("       c_updatedate");
				
				strSql.append(") ");
			  
				strSql.append("values ");
				
				strSql.append("(");
				strSql.append("'").append(sqlText(user)).append("',");
				strSql.append("'").append(sqlText(gesnum)).append("',");
				strSql.append("'").append(sqlText(subject)).append("',");
				// Creation, stage and update timestamps all come from the database server clock
				// via getdate().
				strSql.append("getdate(), ");
				// Emits NULL when the marker "null" was set above, otherwise the quoted,
				// quote-doubled date text.
				strSql.append(contractdate.equals("null") ? "null" : "'" + sqlText(contractdate) + "'").append(",");
				
				strSql.append("'").append(sqlText(amt)).append("',");
				strSql.append("'").append(sqlText(stageid)).append("',");
				strSql.append("'").append(sqlText(possibility)).append("',");
				strSql.append("'").append(sqlText(status)).append("',");
				strSql.append("'").append(sqlText(remark)).append("',");
				strSql.append("'").append(sqlText(findDate)).append("',");
				
				strSql.append("getdate(), ");
				strSql.append("getdate() ");
				
				strSql.append(") ");
				
				// The boolean from execInsert gates everything that follows; a failed insert
				// returns false with no history row written.
				addflg = dbManipulation.execInsert(strSql.toString());
				
				//获取随同新增的销售机会的ID号
				if(addflg)
				{
					// Iterating to the end keeps only the last key row. If the driver returns no
					// keys, al_Tmp2 stays the empty list created above and get(0) throws
					// IndexOutOfBoundsException, which the catch block turns into an EJBException.
					al_Tmp = dbManipulation.getGeneratedKeys();
					for (Iterator it = al_Tmp.iterator(); it.hasNext();) 
					{
						al_Tmp2 = (ArrayList) it.next();
					}
		
					//增加销售阶段变更记录表 tba_salepropulsion
					if((al_Tmp2.get(0).toString().trim())!= null)
					{
						// Records the starting stage of the new chance in tba_salepropulsion. It
						// copies the stage id, possibility and remark and uses the server time as
						// c_stagedate; getChanceHistory and getChanceHistoryNew read these rows
						// back.
						strSql = new StringBuffer();
						strSql.append("insert into ");
						strSql.append(tenantID).append(".tba_salepropulsion "); 
						strSql.append("(");
	
						strSql.append("       c_salechanceid,");
						strSql.append("       c_salestageid,");
						strSql.append("       c_stagedate,");
						strSql.append("       c_possibility,");
						strSql.append("       c_remark");
						strSql.append(") ");
	
						strSql.append("values ");
	
						strSql.append("(");
						// The generated id is written unquoted, as a numeric literal.
						strSql.append(al_Tmp2.get(0).toString().trim()).append(",");
						strSql.append("'").append(sqlText(stageid)).append("',");
						strSql.append("getdate(), ");					
						strSql.append("'").append(sqlText(possibility)).append("',");
						strSql.append("'").append(sqlText(remark)).append("'");
						
						
						strSql.append(") ");	   
	
						// addflg is overwritten, so the method reports the history insert; the
						// chance row already exists even if this returns false.
						addflg = dbManipulation.execUpdate(strSql.toString());
					}
				}
		  }
		}catch (Exception ex) {
			// Shared error path. The SQL built so far is printed, the message is logged, and an
			// EJBException carrying only the message is thrown. The finally block disconnects in
			// every case. If disconnecting itself fails, its EJBException replaces whatever was
			// being returned or thrown.
			System.out.println("CalneTraSesBean-->" + strFunName + "-->strSql=" + strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", strFunName, ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (dbManipulation != null) dbManipulation.disConnect();
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
	   	return addflg;
    		
    }


/************************修改一个销售机会******************************************************************************************************************************
 */
    public boolean upOneCalneTra(String tenantID, CalneTraBean salechanceinfo)
    {
    	// Updates the chance whose c_id matches. When the stage differs from the stage the form
    	// was loaded with, it also stamps c_stagedate and appends a history row. For example,
    	// old_stageid "2" with stageid "3" produces both the stamp and a new tba_salepropulsion
    	// row, while equal values leave both untouched. Returns the update result, or the history
    	// insert result when the stage changed.
    	String strFunName = "upOneCalneTra";
    	DBManipulation1 dbManipulation = null ;
    	boolean upflg = false;
    	StringBuffer strSql = new StringBuffer();
		

		String id = "";
		String user = "";
		String gesnum = "";
		String subject = "";
		String createdate ="";
		String contractdate = "";
		String amt = "";
		String stageid = "";
		String possibility = "";
		String status = "";
		String remark = "";
		String old_stageid = "";
		String c_finddate="";
		String c_goodnam="";

		try
		{
			dbManipulation= new DBManipulation1("usr",tenantID);
			if(tenantID==null || tenantID.equals(""))
			    tenantID = "DBA";
			// As in addOneCalneTra, a null bean means nothing runs and false is returned.
			if(salechanceinfo != null)
			{
				id = salechanceinfo.getC_id();
				if(id==null)
					id="";
				else
					id = id.trim();
			
				user = salechanceinfo.getC_user();
				if(user==null)
					user="";
				else
					user = user.trim();
			
				gesnum = salechanceinfo.getC_gesnum();
				if(gesnum==null)
					gesnum="";
				else
				  gesnum = gesnum.trim();
				
				subject = salechanceinfo.getC_subject();
				if(subject==null)
					subject="";
				else
					subject  = subject.trim();

				createdate = salechanceinfo.getC_createdate();
					if(createdate==null)
						createdate="";
					else
						createdate = createdate.trim();

				
				// Here an empty contract date stays "" and is written as SQL NULL in the SET
				// clause.
				contractdate = salechanceinfo.getC_contractdate();
				if(contractdate==null)
					contractdate="";
				else
					contractdate = contractdate.trim();

				amt = salechanceinfo.getC_amt();
				if(amt==null || amt.equals(""))
					amt="0";
				else
					amt = amt.trim();


				stageid = salechanceinfo.getC_stageid();
				if(stageid==null)
					stageid="";
				else
					stageid = stageid.trim();

				
				possibility = salechanceinfo.getC_possibility();
				if(possibility==null)
					possibility="";
				else
					possibility = possibility.trim();
					status = salechanceinfo.getStatus();
					if(status==null)
							status="-1";
					else
							status = status.trim();
							
					remark = salechanceinfo.getC_remark();
					if(remark==null)
						remark="";
					else
						remark = remark.trim();

					// old_stageid is the stage at the time the edit form was built; getOneCalneTra
					// emits it as the old_stageid item. Comparing it with stageid is how this
					// method detects a stage change.
					old_stageid = salechanceinfo.getold_stageid();

					if(old_stageid==null)
						old_stageid="";
					else
						old_stageid = old_stageid.trim();
						
					c_finddate = salechanceinfo.getC_findDate();
					if(c_finddate==null)
						c_finddate="";
					else
						c_finddate = c_finddate.trim();
					
					
					
					
					// Read through getGoonam and written to column c_goodnam; getOneCalneTra sends
					// the current value out as the goonam item.
					c_goodnam = salechanceinfo.getGoonam();
					if(c_goodnam==null)
						c_goodnam="";
					else
						c_goodnam = c_goodnam.trim();
				

				// tenantID is the schema qualifier. Every value goes through sqlText, so a subject
				// like O'Neil becomes 'O''Neil' in the statement.
				strSql.append("update ");
				strSql.append(tenantID).append(".tba_calnetra "); 
				strSql.append("set ");
				
				strSql.append("      c_user         ='").append(sqlText(user)).append("', ");
				strSql.append("      c_gesnum       ='").append(sqlText(gesnum)).append("', ");
				strSql.append("      c_subject      ='").append(sqlText(subject)).append("', ");
				strSql.append("      c_contractdate =").append(contractdate.equals("") ? "null" : "'" + sqlText(contractdate) + "'").append(", ");

				strSql.append("      c_amt          ='").append(sqlText(amt)).append("', ");
				strSql.append("      c_stageid      ='").append(sqlText(stageid)).append("', ");
				strSql.append("      c_possibility  ='").append(sqlText(possibility)).append("', ");
				strSql.append("      c_status  ='").append(sqlText(status)).append("', ");
				strSql.append("      c_remark       ='").append(sqlText(remark)).append("', ");
				strSql.append("      c_finddate     ='").append(sqlText(c_finddate)).append("', ");
				strSql.append("      c_goodnam     ='").append(sqlText(c_goodnam)).append("', ");
				

				// The c_stagedate assignment ends with a comma, which is why it sits before
				// c_updatedate, the one assignment without a trailing comma that closes the SET
				// list.
				if(!old_stageid.equals(stageid))	
					strSql.append("  c_stagedate    =").append("getdate(), ");

				strSql.append("      c_updatedate   =").append("getdate() ");

			
				strSql.append("where ");
				strSql.append("      c_id           ='").append(sqlText(id)).append("' ");
				
				upflg = dbManipulation.execUpdate(strSql.toString());

				// The history row is written only after the update reports success, and only for a
				// stage change.
				if(upflg)
				{
					if(!old_stageid.equals(stageid))
					{
						StringBuffer strSqlSalestage = new StringBuffer();
						strSqlSalestage.append("insert into ");
						strSqlSalestage.append(tenantID).append(".tba_salepropulsion "); 
						strSqlSalestage.append("(");

						strSqlSalestage.append("       c_salechanceid,");
						strSqlSalestage.append("       c_salestageid,");
						strSqlSalestage.append("       c_possibility,");
						strSqlSalestage.append("       c_remark,");
						strSqlSalestage.append("       c_stagedate ");
						strSqlSalestage.append(") ");
						strSqlSalestage.append("values ");
						strSqlSalestage.append("(");

						// Unlike addOneCalneTra, the chance id goes in as a quoted literal here.
						strSqlSalestage.append("'").append(sqlText(id)).append("'").append(",");
						strSqlSalestage.append("'").append(sqlText(stageid)).append("'").append(",");
						strSqlSalestage.append("'").append(sqlText(possibility)).append("'").append(",");
						strSqlSalestage.append("'").append(sqlText(remark)).append("'").append(",");
						strSqlSalestage.append("getdate() ");
						strSqlSalestage.append(") ");	   

						// upflg now reflects the history insert rather than the update.
						upflg = dbManipulation.execUpdate(strSqlSalestage.toString());
	                }
				}
	        
			}
		}catch (Exception ex) {
			System.out.println("CalneTraSesBean-->" + strFunName + "-->strSql=" + strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", strFunName, ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (dbManipulation != null) dbManipulation.disConnect();
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
	   	return upflg;
    }

/************************加入一个销售机会阶段******************************************************************************************************************************
 */
	public boolean addOneSaleStage(String tenantID, SaleStageBean salestageinfo) {
	    	// Inserts one stage row. Order and stay days default to "0" and pass through
	    	// sqlNumber, so a non-numeric value such as "abc" throws NumberFormatException before
	    	// anything is executed, surfacing as EJBException; " 5 " is stored as 5. Text fields
	    	// are quote-doubled by sqlText. A null salestageinfo returns false without executing
	    	// anything.
	    	String strFunName="addOneSaleStage";
	        
	    	DBManipulation1 dbManipulation = null ;
			String strSql = "";
			boolean addflg   = false;

			String name = "";
			String possibility = "";
			String order = "";
			String staydays = "";
			String finish = "";
			String remark = "";

			try {
				dbManipulation= new DBManipulation1("usr",tenantID);
				if(tenantID==null || tenantID.equals(""))
					tenantID = "DBA";
				
				if(salestageinfo != null)
				{
					name = salestageinfo.getC_name();
					if(name==null)
						name="";
					else
						name = name.trim();
					
					possibility = salestageinfo.getC_possibility();
					if(possibility==null)
						possibility="";
					else
						possibility = possibility.trim();

					order = salestageinfo.getC_order();
					if(order ==null || order.equals(""))
						order="0";
					else
						order = order.trim();
     				
					staydays = salestageinfo.getC_staydays();
					if(staydays ==null || staydays.equals(""))
						staydays="0";
					else
						staydays = staydays.trim();

					// A missing finish flag is stored as an empty string here, while
					// upOneSaleStage defaults it to "0".
					finish = salestageinfo.getC_finish();
					if(finish==null)
						finish="";
					else
						finish = finish.trim();

					remark = salestageinfo.getC_remark();
					if(remark==null)
						remark="";
					else
						remark = remark.trim();
					
					// c_order and c_staydays are written as unquoted numbers; the remaining
					// columns are quoted strings.
					strSql = "insert into "+ tenantID 
					+ ".tba_salestage " +"(c_name,c_possibility,c_order,c_staydays,c_finish,c_remark) values "
					+ "('"+sqlText(name)+"','"+ sqlText(possibility)+"',"+sqlNumber(order)+","+ sqlNumber(staydays)+",'"+ sqlText(finish)+"','"+sqlText(remark)+"')"; 
							
					addflg = dbManipulation.execUpdate(strSql);
				}
			}catch (Exception ex) {
				System.out.println("CalneTraSesBean-->" + strFunName + "-->strSql=" + strSql);
				log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", strFunName, ex.getMessage());
				throw new EJBException(ex.getMessage());
			} finally {
				try {
					if (dbManipulation != null) dbManipulation.disConnect();
				} catch (Exception e) {
					throw new EJBException(e.getMessage());
				}
			}
		   	return addflg;
	    		
    }

/************************删除选中销售机会阶段******************************************************************************************************************************
 */
    public boolean delSaleStageList(String tenantID, String[] stageID)
    {
    	// Deletes stages one id at a time. Each id must parse as a number through sqlNumber, so a
    	// bad id such as "x" stops the loop with an EJBException after the earlier deletes were
    	// already issued. Only the last delete's result is returned, false for an empty array. A
    	// null array throws NullPointerException, which is reported as EJBException.
    	String strFunName="delSaleStageList";
        
    	DBManipulation1 dbManipulation = null ;
		String strSql = "";
		boolean addflg   = false;

		try {
			// Here the tenant is defaulted before DBManipulation1 is created, so the connection
			// and the SQL schema prefix use the same name.
			if(tenantID==null || tenantID.equals(""))
				tenantID = "DBA";
			dbManipulation= new DBManipulation1("usr",tenantID);


			for (int i=0; i<stageID.length; i++)
			{
				// Each id is echoed to standard output before its delete is built.
				System.out.println("CalneTraSesBean-->" + strFunName + "-->stageID-->" + stageID[i]);
				
				strSql = "delete " + tenantID + ".tba_salestage " + "where c_id = " + sqlNumber(stageID[i]) + " ";
				
				addflg = dbManipulation.execUpdate(strSql);    
			}
		}catch (Exception ex) {
			System.out.println("CalneTraSesBean-->" + strFunName + "-->strSql=" + strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", strFunName, ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (dbManipulation != null) dbManipulation.disConnect();
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
	   	return addflg;
		
		
  }
  
/************************修改一个销售机会阶段******************************************************************************************************************************
 */
    public boolean upOneSaleStage(String tenantID, SaleStageBean salestageinfo)
    {
    	// Updates the stage row selected by numeric c_id. An empty or non-numeric id, order or
    	// stay days makes sqlNumber throw, and nothing is updated. Missing order, stay days and
    	// finish default to "0", and text fields are quote-doubled. A null bean returns false
    	// without SQL.
    	String strFunName="upOneSaleStage";

    	DBManipulation1 dbManipulation = null ;
		String strSql = "";
		boolean upflg = false;
		String id = "";
		String name = "";
		String possibility = "";
		String order = "";
		String staydays = "";
		String finish = "";
		String remark = "";


		try {
			dbManipulation= new DBManipulation1("usr",tenantID);
				if(tenantID==null || tenantID.equals(""))
					tenantID = "DBA";

				if(salestageinfo != null)
				{
					id = salestageinfo.getC_id();
					if(id==null)
						id="";
					else
						id = id.trim();

					name = salestageinfo.getC_name();
					if(name==null)
							name="";
					else
							name = name.trim();
							
					possibility = salestageinfo.getC_possibility();
					if(possibility==null)
							possibility="";
					else
							possibility = possibility.trim();

					order = salestageinfo.getC_order();
					if(order ==null || order.equals(""))
							order="0";
					else
							order = order.trim();

					staydays = salestageinfo.getC_staydays();
					if(staydays ==null || staydays.equals(""))
							staydays="0";
					else
							staydays = staydays.trim();

					finish = salestageinfo.getC_finish();
					if(finish ==null || finish.equals(""))
							finish="0";
					else
							finish = finish.trim();

					remark = salestageinfo.getC_remark();
					if(remark==null)
							remark="";
					else
							remark = remark.trim();

			
					// id goes through sqlNumber, so the WHERE clause compares c_id with a bare
					// number.
					strSql = " update  " + tenantID + ".tba_salestage  set "
						+   "c_name='" + sqlText(name) +"',c_possibility='"+sqlText(possibility)+"',"
						+ "c_order=" + sqlNumber(order) +", c_staydays=" + sqlNumber(staydays) +", "
						+ "c_finish='" + sqlText(finish) +"', c_remark='"+sqlText(remark)+"' where c_id=" + sqlNumber(id) + " ";

					upflg = dbManipulation.execUpdate(strSql);

				}
		}catch (Exception ex) {
			System.out.println("CalneTraSesBean-->" + strFunName + "-->strSql=" + strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", strFunName, ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (dbManipulation != null) dbManipulation.disConnect();
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		return upflg;
  }

    /**
     * Doubles every single quote so the text can sit between quotes in SQL, e.g. it's becomes
     * it''s; other characters are copied unchanged. Null comes back as null, but the callers in
     * this class normalise null to "" first.
     */
    private static String sqlText(String value)
    {
        if (value == null)
            return null;
        // Capacity starts at the input length; each doubled quote makes the buffer grow by one
        // character.
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '\'')
                sb.append('\'');
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Checks that the text is a decimal number and returns it trimmed, for use as an unquoted SQL
     * literal. The BigDecimal is built only for its constructor's check. " 12 " returns "12", and
     * "-3.5" and "1E3" pass as written. "" or "12a" throw NumberFormatException, and null throws
     * NullPointerException on trim.
     */
    private static String sqlNumber(String value)
    {
        String trimmed = value.trim();
        new BigDecimal(trimmed);
        return trimmed;
    }


    /**
     * Returns every stage ordered by c_order as
     * {"result":[{cid,name,possibility,order,staydays,finish,remark},...]}. The JSON is assembled
     * as text and then parsed by fastjson. Text columns are escaped through JSON.toJSONString,
     * while cid, order and staydays are written between plain quotes. possibility gets a percent
     * sign, e.g. 30 becomes "30%". An empty table yields {"result":[]}.
     */
    public JSONObject getSaleStageList(String tenantID, String user)
    {	
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        
        String strSql = "";
        StringBuffer strJSON = new StringBuffer();
        
		try 
		{
		    if(tenantID == null || tenantID.equals("")) tenantID = "DBA";
		    conn = manager.getConnection("usr", tenantID);
		    stmt = conn.createStatement();
		    // schemaName returns simple tenant names as they are and wraps others in the driver's
		    // identifier quotes.
		    strSql = " select c_id,c_name,c_possibility,c_order,c_staydays,c_finish,c_remark  from " + schemaName(conn, tenantID) + ".tba_salestage order by c_order";
		    rs = stmt.executeQuery(strSql);
		   

			String cid = "";
			String name = "";
			String possibility = "";
			String order = "";
			String staydays = "";
	    	String finish = "";
	    	String remark = "";
			
			strJSON.append("{\"result\":[");
			
			// number counts the objects written and decides whether a trailing comma has to be
			// removed.
			int number = 0;// 0代表没有查询结果
			while(rs.next())
			{
				number++;
			    // Null columns become empty strings, so every object carries all seven keys.
			    cid = rs.getString("c_id") == null ? "" : rs.getString("c_id");
			    name = rs.getString("c_name") == null ? "" : rs.getString("c_name");
			    possibility = rs.getString("c_possibility") == null ? "" : rs.getString("c_possibility");
			    order = rs.getString("c_order") == null ? "" : rs.getString("c_order");
			    staydays = rs.getString("c_staydays") == null ? "" : rs.getString("c_staydays");
			    finish = rs.getString("c_finish") == null ? "" : rs.getString("c_finish");
			    remark = rs.getString("c_remark") == null ? "" : rs.getString("c_remark");
			    
			    strJSON.append("{");
				strJSON.append("\"cid\":\"" + cid + "\",");
				strJSON.append("\"name\":" + JSON.toJSONString(name) + ",");
				strJSON.append("\"possibility\":" + JSON.toJSONString(possibility + "%") + ",");
				strJSON.append("\"order\":\"" + order + "\",");
				strJSON.append("\"staydays\":\"" + staydays + "\",");
				strJSON.append("\"finish\":" + JSON.toJSONString(finish) + ",");
				strJSON.append("\"remark\":" + JSON.toJSONString(remark));
				strJSON.append("},");
			}
			//去掉最后一个",",之后进行判断number>0
			if(number>0) strJSON.deleteCharAt(strJSON.length()-1);
			strJSON.append("]}");
		    // The result set and statement are closed only on the success path; the finally block
		    // returns the connection to the "usr"+tenant pool.
		    rs.close();
			stmt.close();
		} 
		catch (Exception ex) 
		{
			System.out.println("CalneTraSesBean-->getSaleStageList-->strSql="+strSql);
			log.writeLog("ERROR", this.strCommonIP, this.strCommonUser, "CalneTraSesBean", "getSaleStageList", ex.getMessage());     
            throw new EJBException(ex.getMessage());
		}
		finally
		{
			try
			{
				if(conn != null) manager.freeConnection("usr" + tenantID, conn);
			}
			catch(Exception e)
			{
				throw new EJBException(e.getMessage());
			}        
		}
		// Parsing happens after the connection has been released, so a parse failure leaves no
		// connection held.
		return JSONObject.parseObject(strJSON.toString());
    }

	/**
	 * Reorders stages from two parallel comma lists paired by position. For example, cids "4,7"
	 * with orders "1,2" sets c_order 1 on stage 4 and 2 on stage 7, both statements handed to
	 * execUpdate as one list. Unlike the other methods, errors are printed and reported as false
	 * instead of thrown. The tenant is defaulted only while EntSys.getSysOnline() is false.
	 */
	public boolean updateStageListOrder(String tenantID, String cids, String orders) {
		String sql = "";
		ArrayList<String> sqlArr = new ArrayList<String>();
		if(!EntSys.getSysOnline()){
			if(tenantID == null || tenantID.equals("")) 
			tenantID = "DBA";
		}
		DBManipulation1 dbManipulation = null;
		boolean result = false;		
		try			
   		{			
			// Fewer orders than cids makes orderArr[i] throw ArrayIndexOutOfBoundsException,
			// caught below, so false is returned before any update runs. Extra orders are ignored.
			// A null list throws NullPointerException, handled the same way.
			String[] cidArr = cids.split(",");
			String[] orderArr = orders.split(",");
			dbManipulation = new DBManipulation1("usr", tenantID);
			// The statements carry no schema prefix, so tba_salestage is resolved by the
			// connection's default schema.
			for(int i=0; i<cidArr.length; i++){
				// quotes are doubled so the values stay inside their SQL literals
				sql = "update tba_salestage set c_order = '" + orderArr[i].replace("'", "''") + "' where c_id = '" + cidArr[i].replace("'", "''") + "';";
				sqlArr.add(sql);
			}
			result = dbManipulation.execUpdate(sqlArr);			
   		}			
   		catch(Exception e)			
   		{ 			
   			e.printStackTrace();			
   		}			
   		finally 			
   		{ 			
   			try			
   			{ 			
   				if (dbManipulation != null) dbManipulation.disConnect(); 			
   			}			
   			catch(Exception e)			
   			{ 			
   				e.printStackTrace(); 			
   			} 			
   		}
		return result;
	}

	/**
	 * Loads one stage by id with a bound parameter and returns a map whose "strXML" key holds the
	 * form XML as a StringBuffer. Possibility and order are written as pre-selected options, and
	 * possibility also shows a percent sign. A null finish becomes "0". No matching row leaves an
	 * empty metadata element; several rows would repeat the items.
	 */
	public HashMap getOneSaleStage(String tenantID, String id)
	{
		HashMap hm = new HashMap();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;        
        String strSql = "";
        StringBuffer strXML = new StringBuffer();       
		try 
		{
		    if(tenantID == null || tenantID.equals("")) tenantID = "DBA";
		    conn = manager.getConnection("usr", tenantID);
		    strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		    strXML.append("<root>");
		    strXML.append("<metadata category=\"form\">");
		    
		    strSql = " SELECT c_id,c_name,c_possibility,c_order,c_staydays,c_finish,c_remark  FROM  " + schemaName(conn, tenantID) + ".tba_salestage where c_id=?";
		    
		    stmt = conn.prepareStatement(strSql);
		    stmt.setString(1, id);
		    rs = stmt.executeQuery();
		    while(rs.next())
			{
		    	// c_id is trimmed without a null check, so the key column is expected to be
		    	// non-null.
		    	strXML.append("<item name=\"c_id\"><![CDATA[" + rs.getString("c_id").trim() + "]]></item>");
		    	strXML.append("<item name=\"c_name\"><![CDATA[" + (rs.getString("c_name") == null ? "" : rs.getString("c_name")) + "]]></item>");
		    	strXML.append("<item name=\"c_possibility\" value=\"" + (rs.getString("c_possibility") == null ? "" : rs.getString("c_possibility")) + "\"  selected=\"selected\">" + (rs.getString("c_possibility") == null ? "":rs.getString("c_possibility")) + "%</item>");
		    	strXML.append("<item name=\"c_order\" value=\"" + Utils.nullToSpace(rs.getString("c_order")).trim() + "\" selected=\"selected\">" + Utils.nullToSpace(rs.getString("c_order")).trim() + "</item>");
		    	strXML.append("<item name=\"c_staydays\"><![CDATA[" + Utils.nullToSpace(rs.getString("c_staydays")).trim() + "]]></item>");
		    	strXML.append("<item name=\"c_finish\">" + (rs.getString("c_finish")==null?"0":rs.getString("c_finish").trim()) + "</item>");
		    	strXML.append("<item name=\"c_remark\"><![CDATA[" + (rs.getString("c_remark") == null ? "" : rs.getString("c_remark")) + "]]></item>");
			}    
		    rs.close();
			stmt.close();

		    strXML.append("</metadata>");
			strXML.append("</root>");
			hm.put("strXML", strXML);
			
		} 
		catch (Exception ex) 
		{
			System.out.println("CalneTraSesBean-->getOneSaleStage-->strSql="+strSql);
			log.writeLog("ERROR", this.strCommonIP, this.strCommonUser, "CalneTraSesBean", "getOneSaleStage", ex.getMessage());     
            throw new EJBException(ex.getMessage());
		}
		finally
		{
			try
			{
				if(conn != null) manager.freeConnection("usr" + tenantID, conn);
			}
			catch(Exception e)
			{
				throw new EJBException(e.getMessage());
			}			
		}
		return hm;
	}

	public HashMap getCalneTraList(String tenantID, String stfcod, String userid,
			String stfnum, int pageCount, int pageIndex, String stageid,
			String strkey, String strord) {
	        // Convenience overload. Passing null for myStatus and hlpmrk means status "3" is
	        // listed and no keyword filter is applied.
	        return getCalneTraList(tenantID, stfcod, userid, stfnum, pageCount, pageIndex, stageid, strkey, strord, null, null);
	}

	/**
	 * Makes the tenant usable as a schema qualifier. A name made of a letter followed by letters,
	 * digits or underscores, like "DBA", is returned unchanged. Anything else is wrapped in the
	 * driver's identifier quote, e.g. my-db becomes "my-db" when the quote is ". It is refused
	 * with SQLException if the driver has no quote string or the name contains that quote or a NUL
	 * character. Callers must default the tenant first, since null throws NullPointerException.
	 */
	private static String schemaName(Connection conn, String tenantID) throws SQLException {
		if (tenantID.matches("[A-Za-z][A-Za-z0-9_]*")) return tenantID;
		String quote = conn.getMetaData().getIdentifierQuoteString();
		if (quote == null || quote.trim().isEmpty() || tenantID.contains(quote) || tenantID.indexOf('\0') >= 0) {
			throw new SQLException("Invalid schema name: " + tenantID);
		}
		return quote + tenantID + quote;
	}

	/**
	 * Whitelist of sort keys that may be copied verbatim into ORDER BY; getCalneTraList maps
	 * anything else to c_id.
	 */
	private static boolean isSortColumn(String key) {
		return Arrays.asList("c_id", "c_subject", "c_gesnam", "c_createdate",
				"c_contractdate", "c_amt", "c_stageid", "c_status", "c_user").contains(key);
	}

	/**
	 * 按条件查询销售机会列表（可按客户名称或主题过滤），返回当前页的表格XML及总条数。
	 */
	public HashMap getCalneTraList(String tenantID,String stfcod,String userid,String stfnum,
			int pageCount,int pageIndex,String stageid,String strkey,String strord,String myStatus,String hlpmrk) {	
		// Builds one page of the chance grid. It resolves which owners the caller may see and maps
		// the sort request to a column. It writes a header whose sort arrows reflect that choice,
		// then runs one query for all matching rows. Only the rows of the requested page are
		// emitted, each with customer, stage and owner names looked up separately. The map carries
		// the grid under "strXML" and the total match count under "totalnum".
		HashMap hm = new HashMap();
		ArrayList al_Tmp = new ArrayList();
		ArrayList al_Tmp2 = new ArrayList();		
		ArrayList al_Tmp1 = new ArrayList();		
		DBManipulation1 dbManipulation = null;
		String usr_id = "";
		String strSql = "";
		String adminflg="N";
		String dptadminflg="";
		String rowXML="";
		String sid = "";
		String language = "";
		String stfnam = "" ;//登录人的员工姓名，用于查找其管理的部门
		String dptcod = "" ; 
		int i = 0;
		int count = 0;
		String strWhere = "";	
				
		StringBuffer strXML=new StringBuffer();
		try {
			OptSesEJBBean optSesEJB = new OptSesEJBBean();
			if(tenantID == null || tenantID.equals(""))
				tenantID = "DBA";
			// A keyword matches when it occurs, case-insensitively, in the first customer name
			// found for the chance's customer number or in the subject. Single quotes are doubled,
			// and the fragment is appended to either query form.
			if(StringUtils.isNotBlank(hlpmrk)) {
				strWhere = new StringBuilder(" and (upper((SELECT top 1 c_gesnam FROM tba_gescod where c_gesnum=a.c_gesnum)) like upper('%")
						.append(hlpmrk.trim().replace("'", "''")).append("%') or upper(c_subject) like upper('%")
						.append(hlpmrk.trim().replace("'", "''")).append("%'))").toString();
			}
			// adminflg is "Y" when the user holds the watalltrk permission. dptadminflg is "M"
			// when the tenant runs in multi-department mode, whatever the user.
			adminflg=getCustOrMultiManageflg(tenantID,userid,"Y");
			dptadminflg=getCustOrMultiManageflg(tenantID,userid,"M");
			language = optSesEJB.getOptUsrSet(tenantID,userid,"LANGUAGEFLG");
			language = Utils.nullToDefault(language, "zh-cn");
			// Any language setting other than "en-us", including the "zh-cn" default, selects
			// Chinese headers and status labels.
			final boolean isEn = language.equals("en-us");
			
			//如果不是查询全部，则查出该员工的usrid。
			if(!stfnum.equals("all") && !stfnum.equals("") && !stfnum.equals(stfcod)){
				// getUseridForStfnum returns alternating id and name entries, so index 0 is the
				// first matching user id.
				al_Tmp1 = getUseridForStfnum(tenantID,stfnum);
				//如果找到，则查询该员工的数据，没找到的话，则让它找不到数据。
				if(al_Tmp1.size() > 0){
					usr_id = "'"+al_Tmp1.get(0).toString().trim().replace("'", "''")+"'";
				}else{
					usr_id = "'::&&'";
				} //end if : size>0
			}else{
				//如果不是管理员，则只显示该登录人相关的数据。
				if(stfnum.equals("all") && !adminflg.equals("Y")){		
					if(dptadminflg.equals("M")){
						// Department managers are matched by staff name, which getDptInfoManage
						// looks for in the c_clientmanager lists.
						stfnam = getStfnam(tenantID,userid);
					if(!stfnam.equals("")){
						dptcod = getDptInfoManage(tenantID,stfnam);
						}
					}
					//如果是部门管理者，得到其所管理部门中的usr_id的拼串。
					if(dptcod.length()>0){
						// getUsrIdStrByMoreDptnum returns quoted ids joined by commas, e.g.
						// 'u1','u2', ready to drop into IN (...).
						usr_id = getUsrIdStrByMoreDptnum(tenantID,dptcod);
					}else{
					  usr_id = "'"+userid.replace("'", "''")+"'";
					}
					
				}else {
					if (stfnum.equals(stfcod) || stfnum.equals(""))
						usr_id = "'"+ userid.replace("'", "''")+"'";
				}
			}			
			
			String strkeytmp = "";
			String strordtmp = "";
			// Sort key mapping. Blank or unknown keys fall back to c_id. c_possibility is
			// qualified with the alias a because the all-stages query joins tba_salestage, which
			// has a column of the same name. The computed c_stagetime sorts by c_stagedate.
			if (strkey.equals("")) {
				strkeytmp = "c_id";
			} else if (strkey.equals("c_possibility")) {
				strkeytmp = "a.c_possibility";
			} else if (strkey.equals("c_stagetime")){
			    strkeytmp = "c_stagedate";
			}else if (isSortColumn(strkey)) {
				strkeytmp = strkey;
			}else {
				strkeytmp = "c_id";
			}

			// "" or "1" means descending; any other value means ascending.
			if (strord.equals("") || strord.equals("1")) {
				strordtmp = "desc";
			} else {
				strordtmp = "asc";
			}
			//表头部分
			strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			strXML.append("<root>");
			strXML.append("<metadata category=\"form\">");
			strXML.append("</metadata>");
			strXML.append("<metadata category=\"grid\">");
			strXML.append("<rows name=\"grid1\">");
			strXML.append("<head>");

			//数据表头
			if (!isEn) {				
				// Each sortable header shows the down arrow only when it is the current key and
				// the order is descending. Every other case shows the up arrow, including when the
				// column is not the sort key.
				strXML.append("<column type=\"ch\" id=\"c_id\" align=\"center\" sort=\"c_id\">选择</column>");
				strXML.append("<column type=\"ro\" id=\"c_subject\" width=\"370\" align=\"center\" sort=\"c_subject\">主题</column>");
				strXML.append("<column type=\"oWin\" id=\"c_gesnam\" width=\"175\" align=\"center\" sort=\"c_gesnam\">客户名称</column>");
				if (strkeytmp.equals("c_createdate") && strordtmp.equals("desc"))
				strXML.append("<column type=\"ro\" id=\"c_createdate\" width=\"70\" align=\"center\" sort=\"c_createdate\"><![CDATA[创建日期<img id=\"itemc_createdate\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
				else
				strXML.append("<column type=\"ro\" id=\"c_createdate\" width=\"70\" align=\"center\" sort=\"c_createdate\"><![CDATA[创建日期<img id=\"itemc_createdate\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
				if (strkeytmp.equals("c_contractdate") && strordtmp.equals("desc"))
				strXML.append("<column type=\"ro\" id=\"c_contractdate\" width=\"70\" align=\"center\" sort=\"c_contractdate\"><![CDATA[预计订单日期<img id=\"itemc_contractdate\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
				else
				strXML.append("<column type=\"ro\" id=\"c_contractdate\" width=\"70\" align=\"center\" sort=\"c_contractdate\"><![CDATA[预计订单日期<img id=\"itemc_contractdate\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
				if (strkeytmp.equals("c_amt") && strordtmp.equals("desc"))
				strXML.append("<column type=\"ro\" id=\"c_amt\" width=\"70\" align=\"center\" sort=\"c_amt\"><![CDATA[金额<img id=\"itemc_amt\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
				else
				strXML.append("<column type=\"ro\" id=\"c_amt\" width=\"70\" align=\"center\" sort=\"c_amt\"><![CDATA[金额<img id=\"itemc_amt\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
				if (strkeytmp.equals("c_stageid") && strordtmp.equals("desc"))
				strXML.append("<column type=\"ro\" id=\"c_stageid\" width=\"62\" align=\"center\" sort=\"c_stageid\"><![CDATA[阶段<img id=\"itemc_stageid\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
				else
				strXML.append("<column type=\"ro\" id=\"c_stageid\" width=\"62\" align=\"center\" sort=\"c_stageid\"><![CDATA[阶段<img id=\"itemc_stageid\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
				// Compared against the raw strkey because strkeytmp holds c_stagedate for this
				// column.
				if (strkey.equals("c_stagetime") && strordtmp.equals("desc"))
				strXML.append("<column type=\"ro\" id=\"c_stagetime\" width=\"100\" align=\"center\" sort=\"c_stagetime\"><![CDATA[阶段停留天数<img id=\"itemc_stagetime\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
				else
				strXML.append("<column type=\"ro\" id=\"c_stagetime\" width=\"100\" align=\"center\" sort=\"c_stagetime\"><![CDATA[阶段停留天数<img id=\"itemc_stagetime\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
				if (strkeytmp.equals("c_possibility") && strordtmp.equals("desc"))
				strXML.append("<column type=\"ro\" id=\"c_possibility\" width=\"70\" align=\"center\" sort=\"c_possibility\"><![CDATA[可能性<img id=\"itemc_possibility\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
				else
				strXML.append("<column type=\"ro\" id=\"c_possibility\" width=\"70\" align=\"center\" sort=\"c_possibility\"><![CDATA[可能性<img id=\"itemc_possibility\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");			
				strXML.append("<column type=\"ro\" id=\"c_status\" width=\"50\" align=\"center\" sort=\"c_status\">状态</column>");
				strXML.append("<column type=\"ro\" id=\"c_user\" width=\"60\" align=\"center\" sort=\"c_user\">负责人</column>");
				strXML.append("<column type=\"img\" id=\"propulsion\" width=\"60\" align=\"center\" sort=\"propulsion\">推进历史</column>");
				strXML.append("<column type=\"img\" id=\"editchance\" width=\"40\" align=\"center\" sort=\"editchance\">修改</column>");
			}else {
				strXML.append("<column type=\"ch\" id=\"c_id\" width=\"50\" align=\"center\" sort=\"c_id\">Choose</column>");
				strXML.append("<column type=\"ro\" id=\"c_subject\" width=\"270\" align=\"center\" sort=\"c_subject\">Theme</column>");
				strXML.append("<column type=\"oWin\" id=\"c_gesnam\" width=\"140\" align=\"center\" sort=\"c_gesnam\">Customer name</column>");
				if (strkeytmp.equals("c_createdate") && strordtmp.equals("desc"))
					strXML.append("<column type=\"ro\" id=\"c_createdate\" width=\"80\" align=\"center\" sort=\"c_createdate\"><![CDATA[Create date<img id=\"itemc_createdate\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
					else
					strXML.append("<column type=\"ro\" id=\"c_createdate\" width=\"80\" align=\"center\" sort=\"c_createdate\"><![CDATA[Create date<img id=\"itemc_createdate\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
					if (strkeytmp.equals("c_contractdate") && strordtmp.equals("desc"))
					strXML.append("<column type=\"ro\" id=\"c_contractdate\" width=\"130\" align=\"center\" sort=\"c_contractdate\"><![CDATA[Expected order date<img id=\"itemc_contractdate\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
					else
					strXML.append("<column type=\"ro\" id=\"c_contractdate\" width=\"130\" align=\"center\" sort=\"c_contractdate\"><![CDATA[Expected order date<img id=\"itemc_contractdate\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
					if (strkeytmp.equals("c_amt") && strordtmp.equals("desc"))
					strXML.append("<column type=\"ro\" id=\"c_amt\" width=\"70\" align=\"center\" sort=\"c_amt\"><![CDATA[Amt<img id=\"itemc_amt\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
					else
					strXML.append("<column type=\"ro\" id=\"c_amt\" width=\"70\" align=\"center\" sort=\"c_amt\"><![CDATA[Amt<img id=\"itemc_amt\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
					if (strkeytmp.equals("c_stageid") && strordtmp.equals("desc"))
					strXML.append("<column type=\"ro\" id=\"c_stageid\" width=\"62\" align=\"center\" sort=\"c_stageid\"><![CDATA[Stage<img id=\"itemc_stageid\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
					else
					strXML.append("<column type=\"ro\" id=\"c_stageid\" width=\"62\" align=\"center\" sort=\"c_stageid\"><![CDATA[Stage<img id=\"itemc_stageid\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
					if (strkey.equals("c_stagetime") && strordtmp.equals("desc"))
					strXML.append("<column type=\"ro\" id=\"c_stagetime\" width=\"80\" align=\"center\" sort=\"c_stagetime\"><![CDATA[Stage stay<img id=\"itemc_stagetime\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
					else
					strXML.append("<column type=\"ro\" id=\"c_stagetime\" width=\"80\" align=\"center\" sort=\"c_stagetime\"><![CDATA[Stage stay<img id=\"itemc_stagetime\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
					if (strkeytmp.equals("c_possibility") && strordtmp.equals("desc"))
					strXML.append("<column type=\"ro\" id=\"c_possibility\" width=\"80\" align=\"center\" sort=\"c_possibility\"><![CDATA[Possibility<img id=\"itemc_possibility\" src=\"../image/arwdwn.gif\"  border=\"0\" />]]></column>");
					else
					strXML.append("<column type=\"ro\" id=\"c_possibility\" width=\"80\" align=\"center\" sort=\"c_possibility\"><![CDATA[Possibility<img id=\"itemc_possibility\" src=\"../image/arw_up.gif\"  border=\"0\" />]]></column>");
					strXML.append("<column type=\"ro\" id=\"c_status\" width=\"50\" align=\"center\" sort=\"c_status\">State</column>");
					strXML.append("<column type=\"ro\" id=\"c_user\" width=\"100\" align=\"center\" sort=\"c_user\">Person in charge</column>");
					strXML.append("<column type=\"img\" id=\"propulsion\" width=\"90\" align=\"center\" sort=\"propulsion\">Advance history</column>");
					strXML.append("<column type=\"img\" id=\"editchance\" width=\"40\" align=\"center\" sort=\"editchance\">Modify</column>");
			}
			// The header is closed before any data row is added; rows are appended after the query
			// below.
			strXML.append("</head>");
			dbManipulation = new DBManipulation1("usr", tenantID);
			// A blank status lists status 3, the value labelled 跟踪 / Track below.
			if (myStatus==null || myStatus.equals("")){
				myStatus="3";
			}else{
				myStatus=myStatus.trim();
			}			
			// Two query shapes. For all stages, the chance table is left-joined to tba_salestage,
			// so shared column names are qualified with a. For a single stage, rows are filtered
			// by c_stageid and no join is needed. Both select the same thirteen columns in the
			// same order.
			if (stageid.equals("") || stageid.equals("all")) {
				strSql = " SELECT a.c_id,c_user,c_gesnum,c_subject,"
						+ "substring(c_createdate,0,11) as c_createdate,"
						+ "substring(c_contractdate,0,11) as c_contractdate, "
						+ "c_amt,c_stageid,a.c_possibility"
						+",a.c_remark,(getdate()-c_stagedate) as stagetime,c_status,(SELECT top 1 "
						+ "c_gesnam FROM tba_gescod where c_gesnum=a.c_gesnum) as c_gesnam FROM "
						+ tenantID
						+".tba_calnetra a "
						+" left join "+ tenantID
						+".tba_salestage on a.c_stageid=tba_salestage.c_id where c_status = '"
						+ myStatus.replace("'", "''") + "'";
				//指定员工或非管理员时，按负责人过滤
				if (!stfnum.equals("all") || !adminflg.equals("Y")) {
							strSql = strSql.concat(" and c_user in ("+ usr_id + ") ");
				}
				strSql += strWhere;
				// In the joined form a bare c_id would be ambiguous, hence a.c_id.
				if (strkeytmp.equals("c_id")){
					strSql = strSql.concat(" order by a.c_id "+ strordtmp);
				}else{
				   strSql = strSql.concat(" order by "+ strkeytmp +" "+ strordtmp);
				}
			} else {
				strSql = " SELECT c_id,c_user,c_gesnum,c_subject,"
						+ "substring(c_createdate,0,11) as c_createdate,"
						+ "substring(c_contractdate,0,11) as c_contractdate, "
						+ "c_amt,c_stageid,c_possibility"
						+",c_remark,(getdate()-c_stagedate) as stagetime,c_status,(SELECT top 1 "
						+ "c_gesnam FROM tba_gescod where c_gesnum=a.c_gesnum) as c_gesnam FROM "
						+ tenantID
						+".tba_calnetra as a "
						+ "where c_stageid='"
						+ stageid.replace("'", "''")
						+ "' "
						+ " and c_status = '" + myStatus.replace("'", "''") + "'";
				//指定员工或非管理员时，按负责人过滤
				if (!stfnum.equals("all") || !adminflg.equals("Y")) {
						    	strSql = strSql.concat(" and c_user in ("+ usr_id + ") ");
				}
				strSql += strWhere;
				strSql = strSql.concat(" order by "+ strkeytmp +" "+ strordtmp);
			}	
			// 13 is the number of selected columns. They are: 0 id, 1 user, 2 customer number, 3
			// subject, 4 created, 5 contract date, 6 amount, 7 stage id, 8 possibility, 9 remark,
			// 10 stage time, 11 status and 12 customer name. The index reads below rely on that
			// order.
			al_Tmp = dbManipulation.execSQL(strSql, 13);
			
			// The sid is combined with each encoded customer number and hashed with MD5 to produce
			// the mid parameter of the customer link.
			sid = UrlFilterCache.getInstance("").getUrlFilter("", "entersoft-sid").getParameter();
			
            String gesnum = "";
            String status = "";
            String tmpgesnum = "";
            int istat;
			// Every matching row is fetched and paging happens here, with i and count advancing
			// together. With pageCount 20 and pageIndex 3, only rows 40 through 59 are written.
			// pageIndex 0 writes nothing because the range ends at 0.
			for (i = 0; i < al_Tmp.size(); i++, count++) {
				//只输出当前页的数据
				if (count >= (pageCount * (pageIndex - 1)) && count < (pageCount * pageIndex)) {
					al_Tmp2 = (ArrayList) al_Tmp.get(i);
					gesnum = al_Tmp2.get(2).toString().trim();
					status = al_Tmp2.get(11).toString().trim();
					if (status == null)
						status = "-1";
					// A non-numeric status makes parseInt throw, which ends the call with
					// EJBException. Codes 0 to 3 get labels; anything else, such as the -1 stored
					// for a missing status, shows as unknown.
					istat = Integer.parseInt(status);
					
					if (!isEn) {
						switch (istat) {
						case 0:
							status = "失败";
							break;
						case 1:
							status = "成功";
							break;
						case 2:
							status = "搁置";
							break;
						case 3:
							status = "跟踪";
							break;
						default:
							status = "未知";
						}
					}else {
						switch (istat) {
						case 0:
							status = "Failure";
							break;
						case 1:
							status = "Success";
							break;
						case 2:
							status = "Shelve";
							break;
						case 3:
							status = "Track";
							break;
						default:
							status = "Unknown";
						}
					}
					// The customer number is URL-encoded in UTF-8 before it goes into the link and
					// into the MD5 input.
					tmpgesnum = URLEncoder.encode(gesnum, "UTF-8");
					rowXML="";
                    rowXML+="<row id=\"" + al_Tmp2.get(0).toString().trim() + "\">";
					// The first cell is the checkbox column and starts unchecked.
					rowXML+="<cell>0</cell>";										
					rowXML+="<cell><![CDATA[" + al_Tmp2.get(3).toString().trim() + "]]></cell>";					
					// Cell text and action are separated by ^. The oWin column shows the customer
					// name and, on click, opens the customer window with the gesnum and mid
					// parameters.
					rowXML+="<cell><![CDATA[" + getGesnam(tenantID,gesnum) + "^openModSubWin(\"../module/r0511_lst_new.jsp?gesnum=" 
					        + tmpgesnum + "&mid="+ 
							MD5.MD5StrEncodeToStr(sid+tmpgesnum)+
							"\",\"r0511_lst_salechance\",\"top=0,left=0,width=620,height=580,scrollbars=no\")]]></cell>";
					rowXML+="<cell>" + al_Tmp2.get(4).toString().trim() + "</cell>";
					rowXML+="<cell>" + Utils.nullToSpace((String) al_Tmp2.get(5)).trim() + "</cell>";
					rowXML+="<cell>" + al_Tmp2.get(6).toString().trim() + "</cell>";
					// getSaleStageName, getGesnam and getStfnam each open a connection per call,
					// so every displayed row costs three extra lookups.
					rowXML+="<cell><![CDATA["
						        + getSaleStageName(tenantID,al_Tmp2.get(7).toString().trim())
						        + "]]></cell>";
					// Stage time (index 10) comes before possibility (index 8) to follow the
					// header order.
					rowXML += "<cell><![CDATA["+al_Tmp2.get(10).toString().trim()+"]]></cell>";
					rowXML += "<cell><![CDATA["+ al_Tmp2.get(8).toString().trim()+"]]></cell>";
	                rowXML += "<cell><![CDATA["+ status+"]]></cell>";
					//添加负责人数据
	                rowXML += "<cell>" + getStfnam(tenantID,al_Tmp2.get(1).toString().trim()) + "</cell>";					
					// The history and edit icons both pass the chance id to their pages; the edit
					// page uses formId=toUpd, the mode getOneCalneTra handles.
					rowXML += "<cell><![CDATA[../image/edit_history.png^修改^^^openModSubWin2(\"../chance/calneTraHistory.jsp?c_id="
						+  al_Tmp2.get(0).toString().trim()	+ "\",\"saleChanceHistory\",\"width=550,height=300,scrollbars=no\")]]></cell>";
					rowXML += "<cell><![CDATA[../image/edit_modify.png^修改^^^openModSubWin(\"../chance/calneTraEdit.jsp?formId=toUpd&c_id="
						+  al_Tmp2.get(0).toString().trim()	+ "\",\"saleChanceEdit\",\"width=550,height=350,scrollbars=no\")]]></cell>";
					rowXML += "</row>";	
					strXML.append(rowXML);
				}
			}
			//end of for
			strXML.append("</rows>");
			strXML.append("</metadata>");
			hm.put("strXML", strXML);
			// totalnum counts all matching rows, not the rows on this page, so the pager can
			// compute the page count.
			hm.put("totalnum", Integer.toString(al_Tmp.size()));
		}catch (Exception ex) {
			System.out.println( "CalneTraSesBean-->getCalneTraList-->strSql=" + strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,"CalneTraSesBean", "getCalneTraList", ex.getMessage());
			throw new EJBException(ex.getMessage());
		}finally{
			try {
			   if (dbManipulation != null) dbManipulation.disConnect();
			}catch(Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		return hm;
	}

	/**
	 * Builds a two-row summary grid with one column per stage: the number of chances and their
	 * summed amount, restricted to the same owner set as getCalneTraList. Each cell carries a
	 * RefreshGrid action that reloads the list for that stage and staff number starting at page 1.
	 * The language is looked up before the tenant is defaulted.
	 */
	public HashMap getCalneTraStatList(String tenantID,String stfcod,String userid, String stfnum){
	   
		HashMap hm = new  HashMap();
		Connection conn = null;
		Statement stmt = null;
		Statement stmt2 = null;

		String strSql= "";
		String stageid = "";
		String usr_id = "";
		String adminflg="N";
		String dptcod="";
		StringBuffer strXML = new StringBuffer();
		StringBuffer strXML2 = new StringBuffer();
		StringBuffer strXML3 = new StringBuffer();
		ArrayList al_Tmp1 = new ArrayList();
		
		OptSesEJBBean optSesEJB = new OptSesEJBBean();
		String language= optSesEJB.getOptUsrSet(tenantID, userid, "LANGUAGEFLG");
		language = Utils.nullToDefault(language,"zh-cn");
		boolean isEn = language.equals("en-us");

		try {
			if(tenantID == null || tenantID.equals("")){
				tenantID = "DBA";
			}
            adminflg = getCustOrMultiManageflg(tenantID,userid,"Y");
    	String dptadminflg = getCustOrMultiManageflg(tenantID,userid,"M"); 
			
			// Same owner resolution as getCalneTraList. An admin with "all" leaves usr_id empty; a
			// non-admin "all" uses the managed departments or the caller. "" or the caller's own
			// staff number uses the caller, and another staff number uses that staff's first user
			// id.
			if(stfnum.equals("all") || stfnum.equals("")||stfnum.equals(stfcod)){
				if(stfnum.equals("all")&& adminflg.equals("Y")){
					//不限制usr_id
				}else if(stfnum.equals("all")&& !adminflg.equals("Y")){
					if(dptadminflg.equals("M")){
						String stfnam = getStfnam(tenantID,userid);
					  if(!stfnam.equals("")){
					    dptcod=getDptInfoManage(tenantID,stfnam);
						}					
			}
					if(dptcod.length()>0){
						usr_id=getUsrIdStrByMoreDptnum(tenantID,dptcod);
					}else{
						usr_id="'"+ StringUtils.replace(userid, "'", "''") +"'" ;
					}					
				}
				else if(stfnum.equals(stfcod) || stfnum.equals("")){
					usr_id="'"+ StringUtils.replace(userid, "'", "''") +"'" ;
				}
			}
			else
			{
				al_Tmp1= getUseridForStfnum(tenantID,stfnum);
                if(al_Tmp1.size()>0)
                {
				    usr_id="'"+ StringUtils.replace(al_Tmp1.get(0).toString().trim(), "'", "''") +"'" ;
                }
                else
                {
                    usr_id="'::&&'" ;    //查不到对应的usr_id，则输入非法的usr_id阻断查询，不允许跳过usr_id的过滤
                }
			}
			conn = manager.getConnection("usr", tenantID);
			stmt = conn.createStatement();
			// A second statement is needed because the stage result set from stmt stays open while
			// each per-stage total runs; executing another query on stmt would close it.
			stmt2 = conn.createStatement();

			strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			strXML.append("<root>");
			strXML.append("<metadata category=\"form\">");
			strXML.append("</metadata>");
			strXML.append("<metadata category=\"grid\">");
			strXML.append("<rows name=\"grid1\">");
			strXML.append("<head>");
			
			// The first, unlabeled column holds the row captions 数量/quantity and 金额/amount of
			// money.
			strXML.append("<column type=\"ro\" id=\"main\" align=\"center\" sort=\"main\"></column>");
			/**
			在数据库维护销售阶段
			 begin
			*/
			strSql = " select c_id,c_name,c_order,c_finish  from " + tenantID + ".tba_salestage order by c_order";

			ResultSet rs = stmt.executeQuery(strSql);
			
			while(rs.next()){
				stageid = rs.getString("c_id").trim();
				String finish=rs.getString("c_finish");
				// A stage whose c_finish is "1" gets 已完成 appended to its header text.
				if("1".equals(finish))
				{
					finish="(已完成)";
				}
				else
				{
					finish="";
				}
				strXML.append("<column type=\"oWin\" id=\""+ stageid +"\" align=\"center\" sort=\""+stageid+"\">"+  rs.getString("c_name").trim()+finish  +"</column>");


				 if(stfnum.equals("all")&& adminflg.equals("Y")){
				  // isnull turns the sum of a stage without chances into 0, and count(*) gives 0,
				  // so every stage contributes exactly one cell to each row. The stage id is
				  // inserted unquoted.
				  strSql= " SELECT isnull(sum(c_amt),0) as totalmoney,count(*) as amount " +
				  " FROM  "+ tenantID +".tba_calnetra where c_stageid="+ stageid +" "
				  ;
				}else{
					  strSql= " SELECT isnull(sum(c_amt),0) as totalmoney,count(*) as amount " +
					  " FROM  "+ tenantID +".tba_calnetra where c_stageid="+ stageid +" and c_user in ("+ usr_id +") "
					  ;
				}
				  
				ResultSet rs2 = stmt2.executeQuery(strSql);

				while(rs2.next()){
					// Counts and sums go into separate buffers so both rows can be written later
					// with their cells in the header's stage order.
					strXML2.append("<cell><![CDATA["   + rs2.getString("amount").trim()
					                +"^RefreshGrid(\"calneTraListInner.jsp?totalnum="  + rs2.getString("amount").trim() + "&stfnum="+ stfnum  +"&stageid="+ stageid +"&myPageIndex=1\")]]></cell>");
					strXML3.append("<cell><![CDATA["   + rs2.getString("totalmoney").trim()
					                +"^RefreshGrid(\"calneTraListInner.jsp?totalnum=" + rs2.getString("amount").trim() + "&stfnum="+ stfnum  +"&stageid="+ stageid +"&myPageIndex=1\")]]></cell>");
				    
				}
				
				rs2.close();
			}
			/**
			在数据库维护销售阶段
			 end
			*/
			strXML.append("</head>");

			// The count row and the amount row are emitted after the header so their cells line up
			// with the stage columns collected in the loop.
			strXML.append("<row id=\"amount\">");
			
			if(!isEn)
		     {
				strXML.append("<cell>数量</cell>");
		     }else
		     {
		    	strXML.append("<cell>quantity</cell>");
		     }
			
			strXML.append(strXML2);
			strXML.append("</row>");
			
			strXML.append("<row id=\"totalmoney\">");
			
			if(!isEn)
		     {
				strXML.append("<cell>金额</cell>");
		     }else
		     {
		    	 strXML.append("<cell>amount of money</cell>");
		     }

			strXML.append(strXML3);
			strXML.append("</row>");

			rs.close();
			stmt.close();
			stmt2.close();

			strXML.append("</rows>");
			strXML.append("</metadata>");
			strXML.append("</root>");
			hm.put("strXML",strXML);


		}  catch( Exception ex ) {
			System.out.println("CalneTraSesBean-->getCalneTraStatList-->strSql="+strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getCalneTraStatList", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				// Closing statements that are already closed has no effect under JDBC; this covers
				// the exception path.
				if (stmt != null) stmt.close();
				if (stmt2 != null) stmt2.close();
				if (conn != null) {
					  manager.freeConnection("usr"+tenantID, conn);
				  }
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		return hm;
	}





	/**
	 * Prepares the chance form. With formId "toUpd" it loads the chance by id, computes the whole
	 * days since creation and since the last stage change, and lists all stages with the current
	 * one selected. Otherwise it fills defaults for a new chance: today's date, the given user and
	 * that user's name, the stage list, and the possibility of the first stage in c_order. The XML
	 * is returned under "strXML".
	 */
	public HashMap getOneCalneTra(String tenantID, String usr_id, String id, String formId){
		HashMap hm = new  HashMap();
		Connection conn = null;
		Statement stmt = null;

		StringBuffer strSql= new StringBuffer();
		String selectFlg= "";
		StringBuffer strXML = new StringBuffer();

		try{
			if(tenantID == null || tenantID.equals("")){
				tenantID = "DBA";
			}
			conn = manager.getConnection("usr", tenantID);

			stmt = conn.createStatement();

			strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			strXML.append("<root>");
			strXML.append("<metadata category=\"form\">");
			// formId must be non-null; any value other than "toUpd" takes the new-chance branch.
			if(formId.equals("toUpd")){
				strSql.append("SELECT ");
				strSql.append("      c_id, ");
				strSql.append("      c_user, ");
				strSql.append("      c_gesnum, ");
				strSql.append("      c_subject, ");
				// substring keeps the first ten characters, the yyyy-MM-dd part.
				strSql.append("      substring(c_createdate,1,10) as c_createdate, ");
				strSql.append("      c_contractdate, ");
				strSql.append("      c_amt, ");
				strSql.append("      c_stageid, ");
				strSql.append("      c_possibility, ");
				strSql.append("      c_status, ");
				strSql.append("      c_remark, ");
				strSql.append("      substring(c_finddate,1,10) as c_finddate, ");
				strSql.append("      case when c_stagedate is null then '' else substring(c_stagedate,1,10) end as c_stagedate,isnull(c_goodnam,'') as c_goodnam ");
				strSql.append("FROM ");
				strSql.append(tenantID).append(".tba_calnetra ");
				strSql.append("where ");
                // quotes in the id are doubled so it stays inside the SQL literal
                strSql.append("      c_id=").append("'").append(StringUtils.replace(id, "'", "''")).append("'");

				ResultSet rs = stmt.executeQuery(strSql.toString());

				while(rs.next()){

					// Elapsed days: today and the stored date are both parsed as yyyy-MM-dd
					// midnights, and the millisecond difference is divided by 86,400,000. A chance
					// created 10 days ago gives 10, and one created today gives 0. An empty date
					// leaves the count at 0.
					SimpleDateFormat dateFormater  =new SimpleDateFormat ("yyyy-MM-dd");
					Date  nowdate=new Date();

					String nowDate = dateFormater.format(nowdate);

					String createdate= rs.getString("c_createdate");
					String finddate= rs.getString("c_finddate");
					String stagedate= rs.getString("c_stagedate");
					int totalsettledays = 0;
					int stagesettledays = 0;
					String status=rs.getString("c_status");
					if(createdate == null)
						createdate = "";
					if(!createdate.equals("")){
						long totalsettleMills = dateFormater.parse(nowDate).getTime() - dateFormater.parse(createdate).getTime();
					 	totalsettledays = (int)(totalsettleMills/(24*3600*1000));
					}

					if(stagedate ==null)
						stagedate = "";

					if(!stagedate.equals("")) {
					   	long stagesettleMills = dateFormater.parse(nowDate).getTime() - dateFormater.parse(stagedate).getTime();
					 	stagesettledays = (int)(stagesettleMills/(24*3600*1000));
					}
					strXML.append("<item name=\"c_id\"><![CDATA["+ rs.getString("c_id").trim() +"]]></item>");
					strXML.append("<item name=\"c_subject\"><![CDATA["+ ((rs.getString("c_subject") == null) ? "" : rs.getString("c_subject")) +"]]></item>");

					strXML.append("<item name=\"gesnum\"><![CDATA["+ rs.getString("c_gesnum").trim() +"]]></item>");
					strXML.append("<item name=\"gesnam\"><![CDATA["+ getGesnam(tenantID,rs.getString("c_gesnum").trim()) +"]]></item>");
					strXML.append("<item name=\"c_finddate\">"+ finddate +"</item>");

					// A non-null contract date is cut to its first ten characters, so it must be
					// at least that long.
					strXML.append("<item name=\"c_contractdate\">"+ (rs.getString("c_contractdate")==null?"":rs.getString("c_contractdate").trim().substring(0,10)) +"</item>");
					strXML.append("<item name=\"c_amt\"><![CDATA["+ (rs.getString("c_amt")==null?"0":rs.getString("c_amt").trim()) +"]]></item>");
					strXML.append("<item name=\"c_possibility\" value=\""+ (rs.getString("c_possibility") == null ? "" : rs.getString("c_possibility")) +"\""+"  selected=\"selected\">"+ (rs.getString("c_possibility") == null ? "" : rs.getString("c_possibility")) +"%</item>");

					strXML.append("<item name=\"totalsettledays\"><![CDATA["+ totalsettledays +"]]></item>");
					strXML.append("<item name=\"stagesettledays\"><![CDATA["+ stagesettledays +"]]></item>");
					// The status is sent as its raw code, e.g. 3, so the form can pre-select it.
					strXML.append("<item name=\"c_status\" value=\""+ status +"\" selected=\"selected\">"+ status +"</item>");

					strXML.append("<item name=\"userid\"><![CDATA["+ (rs.getString("c_user").trim() == null ? "": rs.getString("c_user").trim())+"]]></item>");
					strXML.append("<item name=\"stfnam\"><![CDATA["+ getStfnam(tenantID,rs.getString("c_user").trim())+"]]></item>");
					strXML.append("<item name=\"c_remark\"><![CDATA["+ (rs.getString("c_remark") == null ? "" : rs.getString("c_remark")) +"]]></item>");
					// Echoed back by the form so upOneCalneTra can detect a stage change.
					strXML.append("<item name=\"old_stageid\">"+rs.getString("c_stageid").trim()+"</item>");
					strXML.append("<item name=\"goonam\">"+rs.getString("c_goodnam").trim()+"</item>");

					// Remembered so the stage option list below can mark the current stage as
					// selected.
					selectFlg = rs.getString("c_stageid").trim();
				}
				rs.close();
				String strSql1="";
				strSql1 = " select c_id,c_name  from " + tenantID + ".tba_salestage order by c_order ";

				// The same statement is reused after the previous result set was closed.
				rs = stmt.executeQuery(strSql1);

				while(rs.next()){
					if(selectFlg.equals(rs.getString("c_id").trim()))
					{
						strXML.append("<item name=\"stageid\" value=\""+ rs.getString("c_id").trim() +"\" selected=\"selected\">"+ rs.getString("c_name").trim() +"</item>");
					}
					else
					{
						strXML.append("<item name=\"stageid\" value=\""+ rs.getString("c_id").trim() +"\">"+ rs.getString("c_name").trim() +"</item>");
					}
				}

				rs.close();
				
			}else
			{
		         // Timestamp.toString starts with yyyy-mm-dd, so the first ten characters give
		         // today's date.
		         Timestamp createDate = new Timestamp(System.currentTimeMillis());
		         String strCreateDate=createDate.toString().substring(0,10);
    			
		         String strSql2="";
		         strSql2 = " select c_id,c_name  from " + tenantID + ".tba_salestage  order by c_order ";
				
				 ResultSet rs2 = stmt.executeQuery(strSql2);

				while(rs2.next()){					
					strXML.append("<item name=\"stageid\" value=\""+ rs2.getString("c_id").trim() +"\">"+ rs2.getString("c_name").trim() +"</item>");
				}

				rs2.close();
				strXML.append("<item name=\"c_createdate\">"+ strCreateDate +"</item>");
				strXML.append("<item name=\"userid\">"+ usr_id +"</item>");
				strXML.append("<item name=\"stfnam\"><![CDATA["+ getStfnam(tenantID,usr_id)+"]]></item>");
				
				// getStageList returns flat triples of id, name and possibility in c_order order,
				// so index 2 is the possibility of the first stage. An empty stage table gives ""
				// and no possibility item.
				ArrayList<String> al = getStageList(tenantID);
				String possibility = al.size() > 2 ? al.get(2) : "";
				if(StringUtils.isNotBlank(possibility))
				{
					strXML.append("<item name=\"c_possibility\" value=\""+ possibility +"\""+"  selected=\"selected\">"+ possibility +"%</item>");		
				}
			}
					      
			stmt.close();

			strXML.append("</metadata>");
			strXML.append("</root>");
			hm.put("strXML",strXML);
		}  catch( Exception ex ) {
			System.out.println("CalneTraSesBean-->getOneCalneTra-->strSql="+ strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getOneCalneTra", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close();
				if (conn != null) {
					  manager.freeConnection("usr"+tenantID, conn);
				  }
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		return hm;
	}


	/**
	 * Returns the name of one stage, trimmed, or "" when the id is unknown; the id is bound as a
	 * parameter. The tenant is not defaulted here, so callers pass an already defaulted name.
	 */
	private String getSaleStageName(String tenantID, String stageID){
		Connection conn = null;
		String sql = "";
		String stageName = "";


		try{
			conn = manager.getConnection("usr", tenantID);

        	sql = "select c_name  from " + tenantID + ".tba_salestage where c_id=? ";

			PreparedStatement stmt = conn.prepareStatement(sql);
			stmt.setString(1, stageID);

        	ResultSet rs = stmt.executeQuery();

			while(rs.next()){
				stageName= rs.getString("c_name").trim();
			}

       		rs.close();
       		stmt.close();

		}  catch( Exception ex ) {
			System.out.println("CalneTraSesBean-->getStageName-->SQL："+ sql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getStageName", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (conn != null) {
					  manager.freeConnection("usr"+tenantID, conn);
				  }
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}

		return stageName;
	}


	/*
	 *
	 * Description：获得销售机会的最大键值
	 *
	 * Parameters：tenantID：租户ID
	 *
	 * @return ：销售机会ID
	 *
	 */

	public String getCalneTraMaxID(String tenantID){
	    // Returns the highest c_id in the chance table as text, or "" when the table is empty and
	    // max yields null. The tenant is used as given.
	    Connection conn = null;
		String strSql = "";
		String maxID = "";

		try{
			conn = manager.getConnection("usr", tenantID);

			strSql = " SELECT max(c_id) as c_id FROM " + tenantID + ".tba_calnetra ";

			Statement stmt = conn.createStatement();

			ResultSet rs = stmt.executeQuery(strSql);

			while(rs.next()){
				maxID= rs.getString("c_id") == null ? "" : rs.getString("c_id").trim();
			}

			rs.close();
			stmt.close();

		}  catch( Exception ex ) {
			System.out.println("CalneTraSesBean-->getCalneTraMaxID-->strSql："+ strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getCalneTraMaxID", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (conn != null) {
					  manager.freeConnection("usr"+tenantID, conn);
				  }
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		return maxID;
	}

	/**
	 * Deletes each chance and then its history rows, one id at a time with quotes doubled. The
	 * result is the outcome of the last chance delete. History deletes are not checked, and an
	 * empty array returns false.
	 */
	public boolean delCalneTraList(String tenantID, String[] chanceID) {
		DBManipulation1 dbManipulation = null;
		String strSql = "";
		boolean delflg = false;
		try {	

		    if(tenantID == null || tenantID.equals("")){
	    		tenantID = "DBA";
	    	}

			dbManipulation = new DBManipulation1("usr", tenantID);

			for(int i =0; i < chanceID.length; i++){
				// quotes in the id are doubled so it stays inside the SQL literal
				String safeID = StringUtils.replace(chanceID[i], "'", "''");
				strSql ="delete " + tenantID + ".tba_calnetra where c_id = '" + safeID + "' ";

				delflg = dbManipulation.execUpdate(strSql);

            	// History rows are keyed by c_salechanceid, the chance id written by
            	// addOneCalneTra and upOneCalneTra.
            	strSql ="delete " + tenantID + ".tba_salepropulsion where c_salechanceid = '" + safeID + "' ";

            	dbManipulation.execUpdate(strSql);

			}
		}  catch( Exception ex ) {
			System.out.println("CalneTraSesBean-->delCalneTraList-->strSql="+ strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "delCalneTraList", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
          try {
              if (dbManipulation != null) dbManipulation.disConnect();
          } catch (Exception e) {
              throw new EJBException(e.getMessage());
          }
		}
		return delflg;
	}

     /**
      * Returns the customer name for a customer number from tba_gescod on the "usr" pool. It gives
      * "" when none is found, and the last row wins if several match.
      */
     private String getGesnam(String strUserDBid, String strGesnum) {
        Connection conn = null;
        String strSql = "";
        String gesnam = "";
        try {
            conn = manager.getConnection("usr", strUserDBid);
            strSql = " SELECT c_gesnam FROM " + strUserDBid + ".tba_gescod where c_gesnum=? ";
            PreparedStatement stat = conn.prepareStatement(strSql);
            stat.setString(1, strGesnum);
            ResultSet rsSET = stat.executeQuery();
            while (rsSET.next()) {
                gesnam = rsSET.getString("c_gesnam").trim();
            }
            rsSET.close();
            stat.close();
        } catch (Exception ex) {
            System.out.println("CalneTraSesBean-->getGesnam-->SQL：" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getGesnam", ex.getMessage());
            throw new EJBException(ex.getMessage());
        } finally {
            try {
                if (conn != null) {
                    manager.freeConnection("usr"+strUserDBid, conn);
                }
            } catch (Exception ex) {
                throw new EJBException(ex.getMessage());
            }
        }
        return gesnam;
    }

    /**
     * Returns the display name of a user id from ts_usr, read through the "enter" pool and freed
     * under "enter"+tenant; "" when the id is unknown.
     */
    private String getStfnam(String strUserDBid, String strUserID) {
        Connection conn = null;
        String strSql = "";
        String stfnam = "";
        try {
            conn = manager.getConnection("enter", strUserDBid);
            strSql = " SELECT c_nam FROM " + strUserDBid + ".ts_usr where c_id=? ";
            PreparedStatement stat = conn.prepareStatement(strSql);
            stat.setString(1, strUserID);
            ResultSet rsSET = stat.executeQuery();
            while (rsSET.next()) {
                stfnam = rsSET.getString("c_nam").trim();
            }
            rsSET.close();
            stat.close();
        } catch (Exception ex) {
            System.out.println("CalneTraSesBean-->getStfnam-->SQL：" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getStfnam", ex.getMessage());
            throw new EJBException(ex.getMessage());
        } finally {
            try {
                if (conn != null) {
                    manager.freeConnection("enter"+strUserDBid, conn);
                }
            } catch (Exception ex) {
                throw new EJBException(ex.getMessage());
            }
        }
        return stfnam;
    }

    /**
     * Returns all users linked to a staff number as a flat list alternating id and name, e.g.
     * [id1, name1, id2, name2], or an empty list when none exist. Callers use index 0 as the user
     * id.
     */
    private ArrayList getUseridForStfnum(String strUserDBid, String stfnum) {
        Connection conn = null;
        String strSql = "";
        ArrayList al_Tmp = new ArrayList();
        try {
            conn = manager.getConnection("enter", strUserDBid);
            strSql = " SELECT c_id,isnull(c_nam,'') as c_nam FROM " + strUserDBid + ".ts_usr where c_stf_id=? ";

            PreparedStatement stat = conn.prepareStatement(strSql);
            stat.setString(1, stfnum);
            ResultSet rsSET = stat.executeQuery();
            while (rsSET.next()) {
                al_Tmp.add(rsSET.getString("c_id").trim());
                al_Tmp.add(rsSET.getString("c_nam").trim());
            }
            rsSET.close();
            stat.close();
        } catch (Exception ex) {
            System.out.println("CalneTraSesBean-->getUseridForStfnum-->SQL：" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getUseridForStfnum", ex.getMessage());
            throw new EJBException(ex.getMessage());
        } finally {
            try {
                if (conn != null) {
                    manager.freeConnection("enter"+strUserDBid, conn);
                }
            } catch (Exception ex) {
                throw new EJBException(ex.getMessage());
            }
        }
        return al_Tmp;
    }

    /*
        flg为Y时: 用户有跟踪全部项目(watalltrk)权限则返回Y
        否则: 多部门业务员管理模式返回M
        其余返回N
    */
    private String getCustOrMultiManageflg(String strUserDBid ,String id,String flg){
       // With flg "Y", it returns "Y" only if id is among the users that getSubPrmGrpOrUsrDtl
       // lists for the watalltrk permission with type 'U', else "N". With any other flg, it
       // ignores id and returns "M" when the tenant option PURADMINMODE is "M", else "N"; a null
       // option counts as "".
       String flag = "N";
       try{
            UsrPrmSesEJBBean usrPrmSesEJB = new UsrPrmSesEJBBean();
            OptSesEJBBean optSesEJB = new OptSesEJBBean();
            // watalltrk    跟踪全部项目
            if(flg.equals("Y")){
                Vector v=usrPrmSesEJB.getSubPrmGrpOrUsrDtl(strUserDBid,"watalltrk", new Character('U'));
                for(int h=0; h< v.size(); h++){
                    String usrid = v.get(h).toString().trim();
                    if (usrid.equals(id)) {
                        flag = "Y";
                        break;
                    }
                }
                return flag;
            }else{//多部门模式
                String dptadminflg=optSesEJB.getOptVal(strUserDBid,"PURADMINMODE");
                if (dptadminflg == null) {
                   dptadminflg = "";
                }
                if(dptadminflg.equals("M")){
                    flag = "M";
                }
                return flag;
            }
       }catch (Exception ex) {
            log.writeLog("ERROR",strCommonIP,strCommonUser,"CalneTraSesBean","getCustOrMultiManageflg",ex.getMessage());
            throw new EJBException(ex.getMessage());
       }
    }

    /**
     * Finds departments whose c_clientmanager list names the given person and returns their codes
     * joined by semicolons, e.g. "0001;0003", or "" when none. The list is semicolon-separated, so
     * four patterns cover a lone name and a first, middle or last entry; for "A;B;C", B matches
     * ";B;". The parameter is a staff name, as passed by getCalneTraList, with quotes doubled.
     */
    private String getDptInfoManage(String strDBName, String userId) {
        DBManipulation1 dbManipulation = null;
        String dptcod = "";
        String strSql = "";
        try {
            if (strDBName == null || strDBName.equals("")) {
                strDBName = "DBA";
            }
            // 取出集合
            dbManipulation = new DBManipulation1("usr", strDBName);
            String tmpdptcod = "";
            userId = userId.trim().replace("'", "''");
            strSql = "select * from " + strDBName + ".ta_dptcod where c_clientmanager='" + userId + "'" + " or c_clientmanager like '" + userId + ";%'" + " or c_clientmanager like '%;" + userId + ";%'"
                    + " or c_clientmanager like '%;" + userId + "' ";
            // The select * result is read with 15 columns, and only column 0, the department code,
            // is used.
            ArrayList al = dbManipulation.execSQL(strSql, 15);
            if (al.size() > 0) {
                for (int i = 0; i < al.size(); i++) {
                    ArrayList al2 = (ArrayList) al.get(i);
                    if (al2.get(0) == null) {
                        tmpdptcod = "";
                    } else {
                        tmpdptcod = (al2.get(0)).toString().trim();
                    }
                    dptcod = dptcod + tmpdptcod + ";";
                }
            }
            // Removes the trailing semicolon left by the loop.
            if (dptcod.length() >= 1) {
                dptcod = dptcod.substring(0, dptcod.length() - 1);
            }
        } catch (Exception ex) {
            System.out.println("CalneTraSesBean-->getDptInfoManage-->SQL："+strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getDptInfoManage", strSql);
            throw new EJBException(ex.getMessage());
        } finally {
            try {
                if (dbManipulation != null) dbManipulation.disConnect();
            } catch (Exception ex) {
                throw new EJBException(ex.getMessage());
            }
        }
        return dptcod;
    }

    /*
    根据一个或者多个部门编码,获取这些部门下的人员,并返回人员user id字串
    输入参数:
    dptnum:  多个部门以分号分隔
     */
    private String getUsrIdStrByMoreDptnum(String strDBName, String dptnum) {
        // Converts department codes to a list of user ids in two queries. The first collects staff
        // numbers from ta_stfcod rows with c_mrk and c_ex1 equal to 'Y' whose department code
        // starts with any given code, so "0001" also matches "00010002". The second looks up the
        // ts_usr ids of those staff numbers, with one bound placeholder each. The result is quoted
        // ids joined by commas, e.g. 'u1','u2', or "" when no staff or user is found.
        DBManipulation1 dbManipulation = null;
        Connection conn = null;
        ArrayList al_Tmp = new ArrayList();
        ArrayList al_Tmp2 = new ArrayList();
        ArrayList al_Stfnum = new ArrayList();
        String strSql = "";
        String tmpstrSql = "";
        String stfnumMarks = "";
        String strusrID = "";
        try {
            if (strDBName == null || strDBName.equals("")) {
                strDBName = "DBA";
            }
            dbManipulation = new DBManipulation1("usr", strDBName);
            strSql = " SELECT c_stfnum "
                    + " FROM " + strDBName + ".ta_stfcod " +
                    "where  c_mrk='Y' AND c_ex1='Y' ";
            int j = 0;
            StringTokenizer st = new StringTokenizer(dptnum, ";");
            while (st.hasMoreTokens()) {
                // Empty tokens are skipped, and j marks whether an "or" is needed. With no usable
                // code, no department condition is added and every staff row passing the two flags
                // qualifies.
                String tmpdptnum = st.nextToken().replace("'", "''");
                if (!tmpdptnum.equals("")) {
                    if (j == 0) {
                        tmpstrSql += " c_dptnum like  '" + tmpdptnum + "%' ";
                    } else {
                        tmpstrSql += " or  c_dptnum like  '" + tmpdptnum + "%' ";
                    }
                    j++;
                }
            }
            if (!tmpstrSql.equals("")) {
                strSql += " and  ( " + tmpstrSql + " ) ";
            }

            al_Tmp = dbManipulation.execSQL(strSql, 1);
            Iterator it = al_Tmp.iterator();
            while (it.hasNext()) {
                al_Tmp2 = (ArrayList) it.next();
                String tmpstfnum = "";
                if (al_Tmp2.get(0) == null) {
                    tmpstfnum = "";
                } else {
                    tmpstfnum = al_Tmp2.get(0).toString().trim();
                }
                if (!tmpstfnum.equals("")) {
                    al_Stfnum.add(tmpstfnum);
                    // One "?," per staff number; three numbers give "?,?,?" once the trailing
                    // comma is cut, matching the setString loop below.
                    stfnumMarks = stfnumMarks + "?,";
                }
            }
            if (stfnumMarks.length() >= 1) {
                stfnumMarks = stfnumMarks.substring(0, stfnumMarks.length() - 1);
            }
            //再通过员工编码获取此员工的user id
            if (!stfnumMarks.equals("")) {
                conn = manager.getConnection("enter", strDBName);
                strSql = " SELECT c_id,c_nam,c_stf_id FROM " + strDBName + ".ts_usr where c_stf_id in(" + stfnumMarks + ") ";
                PreparedStatement stat = conn.prepareStatement(strSql);
                for (int k = 0; k < al_Stfnum.size(); k++) {
                    stat.setString(k + 1, (String) al_Stfnum.get(k));
                }
                ResultSet rsSET = stat.executeQuery();
                while (rsSET.next()) {
                    String tmpstruseID = rsSET.getString("c_id").trim();
                    if (!tmpstruseID.equals("")) {
                        // Ids are quoted with embedded quotes doubled because the string is later
                        // pasted into an IN list of other queries.
                        strusrID = strusrID + "'" + tmpstruseID.replace("'", "''") + "',";
                    }
                }
                if (strusrID.length() >= 1) {
                    strusrID = strusrID.substring(0, strusrID.length() - 1);
                }
                rsSET.close();
                stat.close();
            }
        } catch (Exception ex) {
            System.out.println("error in CalneTraSesBean-->getUsrIdStrByMoreDptnum,sql:" + strSql);
            log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "getUsrIdStrByMoreDptnum", strSql);
            throw new EJBException(ex.getMessage());
        } finally {
            try {
                if (conn != null) {
                    manager.freeConnection("enter" + strDBName, conn);
                }
                // Two resources are held, a pooled "enter" connection and a DBManipulation1 on
                // "usr", and both are released.
                if (dbManipulation != null) dbManipulation.disConnect();
            } catch (Exception ex) {
                throw new EJBException(ex.getMessage());
            }
        }
        return strusrID;
    }

	/**
	 * 获取商机的推进历史
	 * @param strDBName 数据库
	 * @param c_id 商机ID
	 * @return 推进历史
	 */
	public StringBuffer getChanceHistory(String strDBName, String c_id) {
		// Renders the stage history of one chance as <rows><row> XML with stage date, stage name,
		// possibility with a percent sign, and remark. It joins tba_salestage for the name and
		// orders by the stage's c_order, not by date. Errors are printed to stderr and rethrown
		// without logging.
		Connection conn = null;
		String strSql = "";
        StringBuffer strXML = new StringBuffer();
		try {
			if (strDBName == null || strDBName.equals("")) {
				strDBName = "DBA";
			}
			conn = manager.getConnection("usr", strDBName);
            strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            strXML.append("<rows>");
            strSql = "select substring(c_stagedate,1,10) as c_stagedate,c_name,a.c_possibility,a.c_remark from "+strDBName+".tba_salepropulsion as a,"+strDBName+".tba_salestage as b where c_salechanceid=? and a.c_salestageid=b.c_id order by b.c_order";
			PreparedStatement stat = conn.prepareStatement(strSql);
			stat.setString(1, c_id);
            ResultSet rsSET = stat.executeQuery();
			while (rsSET.next()) {
                strXML.append("<row>");
                strXML.append("<stagedate><![CDATA[").append((rsSET.getString("c_stagedate") == null ? "" : rsSET.getString("c_stagedate"))).append("]]></stagedate>");
                strXML.append("<name><![CDATA[").append((rsSET.getString("c_name") == null ? "" : rsSET.getString("c_name"))).append("]]></name>");
                strXML.append("<possibility><![CDATA[").append((rsSET.getString("c_possibility") == null ? "" : rsSET.getString("c_possibility")+"%")).append("]]></possibility>");
                strXML.append("<remark><![CDATA[").append((rsSET.getString("c_remark") == null ? "" : rsSET.getString("c_remark"))).append("]]></remark>");
                strXML.append("</row>");
			}
            rsSET.close();
			stat.close();
			strXML.append("</rows>");
		} catch (Exception ex) {
            System.err.println("CalneTraSesBean-->getChanceHistory-->strSql=" + strSql);
            throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (conn != null) {
					manager.freeConnection("usr" + strDBName, conn);
				}
			} catch (Exception ex) {
				throw new EJBException(ex.getMessage());
			}
		}
		return strXML;
    }
	
	/**
	 * 获取商机的推进历史(JSON)
	 * @param strDBName 数据库
	 * @param c_id 商机ID
	 * @return 推进历史
	 */
	public String getChanceHistoryNew(String strDBName, String c_id) {
		// Runs the same query as getChanceHistory and returns a JSON array of maps with keys
		// c_stagedate, c_name, c_possibility and c_remark; no rows gives "[]".
		Connection conn = null;
		String strSql = "";
        String result = "";
		try {
			if (strDBName == null || strDBName.equals("")) {
				strDBName = "DBA";
			}
			conn = manager.getConnection("usr", strDBName);
            strSql = "select substring(c_stagedate,1,10) as c_stagedate,c_name,a.c_possibility,a.c_remark from "+strDBName+".tba_salepropulsion as a,"+strDBName+".tba_salestage as b where c_salechanceid=? and a.c_salestageid=b.c_id order by b.c_order";
			PreparedStatement stat = conn.prepareStatement(strSql);
			stat.setString(1, c_id);
            
            List<Map<String,String>> list = new ArrayList<Map<String,String>>();
            Map<String,String> map;
            ResultSet rsSET = stat.executeQuery();
			while (rsSET.next()) {
				map = new HashMap<String,String>();
				
				map.put("c_stagedate", (rsSET.getString("c_stagedate") == null ? "" : rsSET.getString("c_stagedate")));
				map.put("c_name", (rsSET.getString("c_name") == null ? "" : rsSET.getString("c_name")));
				map.put("c_possibility", (rsSET.getString("c_possibility") == null ? "" : rsSET.getString("c_possibility")+"%"));
				map.put("c_remark", (rsSET.getString("c_remark") == null ? "" : rsSET.getString("c_remark")));
				list.add(map);
			}
            rsSET.close();
			stat.close();

            result = JSON.toJSONString(list);
		} catch (Exception ex) {
            System.err.println("CalneTraSesBean-->getChanceHistory-->strSql=" + strSql);
            throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (conn != null) {
					manager.freeConnection("usr" + strDBName, conn);
				}
			} catch (Exception ex) {
				throw new EJBException(ex.getMessage());
			}
		}
		return result;
    }

	/**
	 * 获取商机推进阶段
	 * @param strDBName 数据库
	 * @return al
	 */
	public ArrayList getStageList(String strDBName) {
		// Returns stages in c_order order as one flat list of id, name, possibility triples, so
		// consumers step through it three entries at a time.
		if (strDBName == null || strDBName.equals("")) {
			strDBName = "DBA";
		}
		String strSql = " select c_id,c_name,c_possibility "
				+ " from " + strDBName + ".tba_salestage order by c_order";
		Connection conn = null;
		ArrayList al = new ArrayList();
		try {
			conn = manager.getConnection("usr", strDBName);
			Statement stat = conn.createStatement();
			ResultSet rsSET = stat.executeQuery(strSql);

			while (rsSET.next()) {
				al.add(rsSET.getString(1));
				al.add(rsSET.getString(2));
				al.add(rsSET.getString(3));
			}
			rsSET.close();
			stat.close();
		} catch (Exception e) {
            System.err.println("CalneTraSesBean-->getStageList-->strSql=" + strSql);
			throw new EJBException(e.getMessage());
		} finally {
			try {
				if (conn != null) {
					manager.freeConnection("usr" + strDBName, conn);
				}
			} catch (Exception ex) {
				throw new EJBException(ex.getMessage());
			}
		}
		return al;
	}

	/**
	 * Builds the statistics report for sale chances: it filters by dates, amount
	 * and user, runs the grouped query for the chosen type, and assembles the
	 * chart and grid XML.
	 */
	public HashMap getStatisticsForCalneTra(String usr_orgid,
			String creatstart,
			String creatend,
			String contractstart, 
			String contractend, 
			String symbol,
			String amt,
			String usrid,
			String state,
			String type,
			String usr_id){
		// The result holds a grid and a chart inside one root element. type "stage", "month" or
		// "person" chooses the grouping, and state "amt" makes the chart plot summed amounts
		// instead of counts. Filter values are bound as parameters in the order the conditions are
		// added; only the comparison operator and the privilege fragment are pasted into the SQL.
		// Any other type runs no query and returns a header-only grid without a name column and an
		// empty chart.
		HashMap hm = new HashMap();
		Connection conn = null;
		PreparedStatement stmt = null;
		String strSql = "";
		StringBuffer strXML = new StringBuffer();
		StringBuffer strXMLchart = new StringBuffer();
		StringBuffer strXMLrows  = new StringBuffer();
		String createnddate="";
		String conenddate="";
		String tempsql="";
		//查询条件的参数值,按占位符顺序
		List<String> params = new ArrayList<String>();
		try
		{
			try
			{
				if (usr_orgid == null||usr_orgid.equals("")) usr_orgid = "DBA";
				
				OptSesEJBBean optSesEJB = new OptSesEJBBean();
				boolean isCn = "zh-cn".equals(Utils.nullToSpace(optSesEJB.getOptUsrSet(usr_orgid, usr_id, "LANGUAGEFLG")));
				conn = manager.getConnection("usr",usr_orgid);
				// The tenant is quoted as an identifier for use as the schema prefix.
				String schema = quoteIdentifier(conn, usr_orgid);
				
				//创建时间结束日期取后一天
				if(!creatend.equals("")){
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
					Date timeDate = null;
					try {
						timeDate = sdf.parse(creatend);
					} catch (ParseException e1) {
						e1.printStackTrace();
						throw e1;
					}  
					java.sql.Date dateTime=new java.sql.Date(timeDate.getTime());
					int days=1;
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTime(dateTime);
					cal.add(GregorianCalendar.DATE,days);
					Date d=cal.getTime();
					DateFormat df=new SimpleDateFormat("yyyy-MM-dd");
					createnddate=df.format(d);
				}
				//签订时间结束日期取后一天
				if(!contractend.equals("")){
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
					Date timeDate = null;
					try {
						timeDate = sdf.parse(contractend);
					} catch (ParseException e1) {
						e1.printStackTrace();
						throw e1;
					}              
					java.sql.Date dateTime=new java.sql.Date(timeDate.getTime());
					int days=1;
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTime(dateTime);
					cal.add(GregorianCalendar.DATE,days);
					Date d=cal.getTime();
					DateFormat df=new SimpleDateFormat("yyyy-MM-dd");
					conenddate=df.format(d);
				}
				//控制对创建时间开始的生效
				if(!creatstart.equals("")){
					// Start dates use a strict >, so the start value itself is excluded.
					tempsql=" and q.c_createdate>?";
					params.add(creatstart);
				}
				//控制对创建时间结束的生效
				if(!createnddate.equals("")){
					tempsql+=" and q.c_createdate<?";
					params.add(createnddate);
				}
				//控制对签订时间开始的生效
				if(!contractstart.equals("")){
					tempsql+=" and q.c_contractdate>?";
					params.add(contractstart);
				}
				//控制对签订时间结束的生效
				if(!conenddate.equals("")){
					tempsql+=" and q.c_contractdate<?";
					params.add(conenddate);
				}
				//控制对销售金额的生效
				if(!amt.equals("")){
					// An operator that is blank, or not one or two characters from < > = !, is
					// replaced by >.
					if(symbol.equals("") || !symbol.matches("[<>=!]{1,2}")) symbol=">";
					tempsql+=" and q.c_amt"+symbol+"?";
					params.add(amt);
				}
				//控制对负责人的生效
				if(!usrid.equals("")){
					tempsql+=" and q.c_user=?";
					params.add(usrid);
				}
				// The privilege fragment from PrgForCstQry is appended as SQL; replaceFirst
				// qualifies its first c_gesnum with q because the stage query also reads
				// tba_salestage.
				String prvlg=PrgForCstQry.getCustomQryPrilege(usr_orgid, usr_id);
				int i=0;
				if(type.equals("stage")){
					// Grouping by stage also groups by name and c_order so the groups can be
					// ordered by c_order.
					strSql=" SELECT sum(q.c_amt) as c_amt,count(q.c_stageid) as total, q.c_stageid ,p.c_name FROM "+schema+".tba_calnetra as q,"+schema+".tba_salestage as p where q.c_stageid = p.c_id "+tempsql+prvlg.replaceFirst("c_gesnum", "q.c_gesnum")+"  group by q.c_stageid,p.c_name,p.c_order order by p.c_order ";
					stmt = conn.prepareStatement(strSql);
					// Parameters are bound in list order, one per placeholder added above.
					for(int p=0;p<params.size();p++) stmt.setString(p+1, params.get(p));
					ResultSet rs = stmt.executeQuery();
					//开始生成图表
					if(state.equals("amt")){
						strXMLchart.append("<chart palette='2' caption='销售机会阶段统计-按金额' xAxisName='阶段' yAxisName='金额' showValues='0' decimals='0' formatNumberScale='0' useRoundEdges='1'>");
						while(rs.next()){
							// Each group produces one chart set and one grid row numbered from 0.
							// The grid's count cell is a link whose onclick passes the group
							// label, escaped for JavaScript and then XML, to operation().
							strXMLchart.append("<set label='"+Utils.specialCharForXml(rs.getString("c_name")).trim()+"' value='"+rs.getString("c_amt")+"' />");
							strXMLrows.append("<row id=\"" + (i++) + "\">");
							strXMLrows.append("<cell><![CDATA[" + Utils.specialCharForXml(rs.getString("c_name")==null?"":rs.getString("c_name").trim()) + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + "<a style='text-decoration:underline; cursor:hand;' onclick='operation(\"" + Utils.specialCharForXml(StringEscapeUtils.escapeJavaScript(rs.getString("c_name")==null?"":rs.getString("c_name").trim())) + "\")' class='operation'>" + (rs.getString("total")==null?"":rs.getString("total").trim()) + "</a>" + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_amt")==null?"":rs.getString("c_amt").trim()) + "]]></cell>");
							strXMLrows.append("</row>");
						}
						strXMLchart.append("</chart>");
					}else{
						strXMLchart.append("<chart palette='2' caption='销售机会阶段统计-按机会数' xAxisName='阶段' yAxisName='机会数' showValues='0' decimals='0' formatNumberScale='0' useRoundEdges='1'>");
						while(rs.next()){
							strXMLchart.append("<set label='"+Utils.specialCharForXml(rs.getString("c_name")).trim()+"' value='"+rs.getString("total")+"' />");
							strXMLrows.append("<row id=\"" + (i++) + "\">");
							strXMLrows.append("<cell><![CDATA[" + Utils.specialCharForXml(rs.getString("c_name")==null?"":rs.getString("c_name").trim()) + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + "<a style='text-decoration:underline; cursor:hand;' onclick='operation(\"" + Utils.specialCharForXml(StringEscapeUtils.escapeJavaScript(rs.getString("c_name")==null?"":rs.getString("c_name").trim())) + "\")' class='operation'>" + (rs.getString("total")==null?"":rs.getString("total").trim()) + "</a>" + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_amt")==null?"":rs.getString("c_amt").trim()) + "]]></cell>");
							strXMLrows.append("</row>");
						}
						strXMLchart.append("</chart>");
					}
					rs.close();
				}else if(type.equals("month")){
					// Groups by the first seven characters of the creation date, the yyyy-MM
					// month, and keeps only chances whose stage exists in tba_salestage.
					strSql=" SELECT sum(q.c_amt) as c_amt,count(q.c_stageid) as total,substring(q.c_createdate,1,7) as c_createmonth FROM "+schema+".tba_calnetra as q where c_stageid in ( SELECT c_id FROM "+schema+".tba_salestage ) "+tempsql+prvlg.replaceFirst("c_gesnum", "q.c_gesnum")+" group by c_createmonth order by c_createmonth ";
					stmt = conn.prepareStatement(strSql);
					for(int p=0;p<params.size();p++) stmt.setString(p+1, params.get(p));
					ResultSet rs = stmt.executeQuery();
					//开始生成图表
					if(state.equals("amt")){
						strXMLchart.append("<chart palette='2' caption='发现时间月份统计-按金额' xAxisName='月份' yAxisName='金额' showValues='0' decimals='0' formatNumberScale='0' useRoundEdges='1'>");
						while(rs.next()){
							strXMLchart.append("<set label='"+rs.getString("c_createmonth").trim()+"' value='"+rs.getString("c_amt")+"' />");
							strXMLrows.append("<row id=\"" + (i++) + "\">");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_createmonth")==null?"":rs.getString("c_createmonth").trim()) + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + "<a style='text-decoration:underline; cursor:hand;' onclick='operation(\"" + (rs.getString("c_createmonth")==null?"":rs.getString("c_createmonth").trim()) + "\")' class='operation'>" + (rs.getString("total")==null?"":rs.getString("total").trim()) + "</a>" + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_amt")==null?"":rs.getString("c_amt").trim()) + "]]></cell>");
							strXMLrows.append("</row>");
						}
						strXMLchart.append("</chart>");
					}else{
						strXMLchart.append("<chart palette='2' caption='发现时间月份统计-按机会数' xAxisName='月份' yAxisName='机会数' showValues='0' decimals='0' formatNumberScale='0' useRoundEdges='1'>");
						while(rs.next()){
							strXMLchart.append("<set label='"+rs.getString("c_createmonth").trim()+"' value='"+rs.getString("total")+"' />");
							strXMLrows.append("<row id=\"" + (i++) + "\">");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_createmonth")==null?"":rs.getString("c_createmonth").trim()) + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + "<a style='text-decoration:underline; cursor:hand;' onclick='operation(\"" + (rs.getString("c_createmonth")==null?"":rs.getString("c_createmonth").trim()) + "\")' class='operation'>" + (rs.getString("total")==null?"":rs.getString("total").trim()) + "</a>" + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_amt")==null?"":rs.getString("c_amt").trim()) + "]]></cell>");
							strXMLrows.append("</row>");
						}
						strXMLchart.append("</chart>");
					}
					rs.close();
				}else if(type.equals("person")){
					// Groups by owner id; the label shown is the raw c_user value, not a display
					// name.
					strSql=" SELECT sum(c_amt) as c_amt,count(c_stageid) as total,c_user FROM "+schema+".tba_calnetra as q where c_stageid in ( SELECT c_id FROM "+schema+".tba_salestage ) "+tempsql+prvlg.replaceFirst("c_gesnum", "q.c_gesnum")+" group by c_user order by c_user ";
					stmt = conn.prepareStatement(strSql);
					for(int p=0;p<params.size();p++) stmt.setString(p+1, params.get(p));
					ResultSet rs = stmt.executeQuery();
					//开始生成图表
					if(state.equals("amt")){
						strXMLchart.append("<chart palette='2' caption='负责人统计-按金额' xAxisName='负责人' yAxisName='金额' showValues='0' decimals='0' formatNumberScale='0' useRoundEdges='1'>");
						while(rs.next()){
							strXMLchart.append("<set label='"+Utils.specialCharForXml(rs.getString("c_user")).trim()+"' value='"+rs.getString("c_amt")+"' />");
							strXMLrows.append("<row id=\"" + (i++) + "\">");
							strXMLrows.append("<cell><![CDATA[" + Utils.specialCharForXml(rs.getString("c_user")==null?"":rs.getString("c_user").trim()) + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + "<a style='text-decoration:underline; cursor:hand;' onclick='operation(\"" + Utils.specialCharForXml(StringEscapeUtils.escapeJavaScript(rs.getString("c_user")==null?"":rs.getString("c_user").trim())) + "\")' class='operation'>" + (rs.getString("total")==null?"":rs.getString("total").trim()) + "</a>" + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_amt")==null?"":rs.getString("c_amt").trim()) + "]]></cell>");
							strXMLrows.append("</row>");
						}
						strXMLchart.append("</chart>");
					}else{
						strXMLchart.append("<chart palette='2' caption='负责人统计-按机会数' xAxisName='负责人' yAxisName='机会数' showValues='0' decimals='0' formatNumberScale='0' useRoundEdges='1'>");
						while(rs.next()){
							strXMLchart.append("<set label='"+Utils.specialCharForXml(rs.getString("c_user")).trim()+"' value='"+rs.getString("total")+"' />");
							strXMLrows.append("<row id=\"" + (i++) + "\">");
							strXMLrows.append("<cell><![CDATA[" + Utils.specialCharForXml(rs.getString("c_user")==null?"":rs.getString("c_user").trim()) + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + "<a style='text-decoration:underline; cursor:hand;' onclick='operation(\"" + Utils.specialCharForXml(StringEscapeUtils.escapeJavaScript(rs.getString("c_user")==null?"":rs.getString("c_user").trim())) + "\")' class='operation'>" + (rs.getString("total")==null?"":rs.getString("total").trim()) + "</a>" + "]]></cell>");
							strXMLrows.append("<cell><![CDATA[" + (rs.getString("c_amt")==null?"":rs.getString("c_amt").trim()) + "]]></cell>");
							strXMLrows.append("</row>");
						}
						strXMLchart.append("</chart>");
					}
					rs.close();
				}
				// Closed here so the finally block only has work on the error path.
				if(stmt != null) stmt.close();
				strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
				strXML.append("<root>");
				strXML.append("<metadata category=\"form\">");
				strXML.append("</metadata>");
				strXML.append("<metadata category=\"grid\">");
				strXML.append("<rows name=\"grid1\">");
				strXML.append("<head>");
				// The first column's caption follows the grouping type; the count and amount
				// columns are the same for all three.
				if(type.equals("stage")){
					strXML.append("<column type=\"ro\" id=\"name\" width=\"*\" align=\"center\" sort=\"str\">"+ (isCn?"阶段":"Stage") +"</column>");
				}else if(type.equals("month")){
					strXML.append("<column type=\"ro\" id=\"name\" width=\"*\" align=\"center\" sort=\"str\">"+ (isCn?"月份":"Month") +"</column>");
				}else if(type.equals("person")){
					strXML.append("<column type=\"ro\" id=\"name\" width=\"*\" align=\"center\" sort=\"str\">"+ (isCn?"负责人":"Principal") +"</column>");
				}
				strXML.append("<column type=\"ro\" id=\"total\" width=\"180\" align=\"center\" sort=\"str\">"+ (isCn?"数量":"Quantity") +"</column>");
				strXML.append("<column type=\"ro\" id=\"amt\" width=\"180\" align=\"center\" sort=\"int\">"+ (isCn?"金额":"Amount") +"</column>");
				strXML.append("<beforeInit>");
				strXML.append("<call command=\"attachFooter\">"); 
				// Footer: a caption, a blank, and the #stat_total sum of the amount column,
				// escaped as XML.
				strXML.append("<param>"+Utils.specialCharForXml((isCn?"合计":"Total") + ",&nbsp;,#stat_total")+"</param>"); 
				strXML.append("</call>"); 
				strXML.append("</beforeInit>");
				strXML.append("<settings><colwidth>px</colwidth></settings>");
				strXML.append("</head>");
				strXML.append(strXMLrows);
				strXML.append("</rows>");
				strXML.append("</metadata>");
				// The chart element follows the grid metadata inside the same root.
				strXML.append(strXMLchart);
				strXML.append("</root>");
				hm.put("strXML", strXML);
			}
			catch (Exception ex)
			{    System.out.println("CalneTraSesBean-->getStatisticsForCalneTra-->strSql="+strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser,
			"CalneTraSesBean", "getStatisticsForCalneTra", ex.getMessage());
			throw new EJBException(ex.getMessage());
			}
		}
		finally
		{ try
		{
			if (stmt != null) stmt.close();
			if(conn != null)
				manager.freeConnection(("usr"+usr_orgid), conn);
		}
		catch(Exception e)
		{
			throw new EJBException(e.getMessage());
		}
		}
		return hm;
	}

	/**
	 * Quotes a name with the driver's identifier quote, doubling any quote inside it; a"b becomes
	 * "a""b" when the quote is ". When the driver reports a blank quote string, the name is
	 * returned unchanged.
	 */
	private static String quoteIdentifier(Connection conn, String name) throws java.sql.SQLException {
		String q = conn.getMetaData().getIdentifierQuoteString();
		if (q == null || q.trim().length() == 0) return name;
		q = q.trim();
		return q + name.replace(q, q + q) + q;
	}

	/**
	 * Accepts exactly seven operators: > < = >= <= <> !=.
	 */
	private static boolean isComparisonOperator(String op){
		return ">".equals(op) || "<".equals(op) || "=".equals(op) || ">=".equals(op)
				|| "<=".equals(op) || "<>".equals(op) || "!=".equals(op);
	}

	//销售机会ECharts图
	public com.alibaba.fastjson.JSONObject getStatisticsForCalneTraEchars(String tenantID,String creatstart,String creatend,String contractstart,String contractend,String symbol,String amt,String usrid ,String state,String type, String usr_id){
		// Produces ECharts data with the same filters and groupings as getStatisticsForCalneTra,
		// returned as {"tuo_sale_from":{"saleOri":[[name,total,amt],...]}}. Here an operator
		// outside isComparisonOperator throws instead of being replaced, and the tenant is used
		// unquoted. A type other than stage, month or person leaves the SQL empty, so preparing it
		// fails with EJBException.
		StringBuffer result = new StringBuffer();
		Connection conn = null;
		PreparedStatement stmt = null;
		java.sql.Date dateTime = null;
		String strSql = "";
		String createnddate = "";
		String conenddate = "";
		String tempsql = "";
		try{
			if(tenantID==null || tenantID.equals(""))
				tenantID = "DBA";


			OptSesEJBBean optSesEJB = new OptSesEJBBean();
			boolean isCn = "zh-cn".equals(Utils.nullToSpace(optSesEJB.getOptUsrSet(tenantID, usr_id, "LANGUAGEFLG")));

			conn = manager.getConnection("usr",tenantID);
			List<String> params = new ArrayList<String>();

			if(!creatend.equals("")){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date timeDate = null;
				try {
					timeDate = sdf.parse(creatend);
				} catch (ParseException e) {
					e.printStackTrace();
					throw e;
				}
				dateTime = new java.sql.Date(timeDate.getTime());
				int days = 1;
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(dateTime);
				cal.add(Calendar.DATE,days);
				Date d = cal.getTime();
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				createnddate = df.format(d);
			}
			if(!contractend.equals("")){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date timeDate = null;
				try {
					timeDate = sdf.parse(contractend);
				} catch (ParseException e) {
					e.printStackTrace();
					throw e;
				}
				dateTime = new java.sql.Date(timeDate.getTime());
				int days = 1;
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(dateTime);
				cal.add(Calendar.DATE,days);
				Date d = cal.getTime();
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				conenddate = df.format(d);
			}

			if(!creatstart.equals("")){
				tempsql = " and q.c_createdate>?";
				params.add(creatstart);
			}
			if(!createnddate.equals("")){
				tempsql += " and q.c_createdate<?";
				params.add(createnddate);
			}
			if(!contractstart.equals("")){
				tempsql += " and q.c_contractdate>?";
				params.add(contractstart);
			}
			if(!conenddate.equals("")){
				tempsql += " and q.c_contractdate<?";
				params.add(conenddate);
			}
			if(!amt.equals("")){
				// A blank operator defaults to > before validation, so only a non-blank unknown
				// operator is rejected.
				if(symbol.equals(""))
					symbol = ">";
				if(!isComparisonOperator(symbol))
					throw new EJBException("Invalid comparison operator: "+symbol);
				tempsql += " and q.c_amt"+symbol+"?";
				params.add(amt);
			}
			if(!usrid.equals("")){
				tempsql += " and q.c_user=?";
				params.add(usrid);
			}

			//----------客户关系权限
			String prvlg = PrgForCstQry.getCustomQryPrilege(tenantID, usr_id);



			int i = 0;

			result.append("{\"tuo_sale_from\":{\"saleOri\":[");

			if(type.equals("stage")){
				strSql = " SELECT sum(q.c_amt) as amt,count(q.c_stageid) as total, q.c_stageid ,p.c_name as name FROM "+tenantID+".tba_calnetra as q,"+tenantID+".tba_salestage as p where q.c_stageid = p.c_id "+tempsql+prvlg.replaceFirst("c_gesnum", "q.c_gesnum") +"  group by q.c_stageid,p.c_name,p.c_order order by p.c_order ";
			}else if(type.equals("month")){
				strSql = " SELECT sum(q.c_amt) as amt,count(q.c_stageid) as total,substring(q.c_createdate,1,7) as name FROM "+tenantID+".tba_calnetra as q where c_stageid in ( SELECT c_id FROM "+tenantID+".tba_salestage ) "+tempsql+prvlg.replaceFirst("c_gesnum", "q.c_gesnum") +" group by name order by name ";
			}else if(type.equals("person")){
				strSql = " SELECT sum(c_amt) as amt,count(c_stageid) as total,c_user as name FROM "+tenantID+".tba_calnetra as q where c_stageid in ( SELECT c_id FROM "+tenantID+".tba_salestage ) "+tempsql+prvlg.replaceFirst("c_gesnum", "q.c_gesnum") +" group by name order by name ";
			}

			// A scrollable result set is requested because rs.last() is used after the loop to
			// learn the row count.
			stmt = conn.prepareStatement(strSql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			for (int p = 0; p < params.size(); p++) {
				stmt.setString(p+1, params.get(p));
			}
			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				// Only the name goes through JSON.toJSONString; total and amount are placed
				// between plain quotes as numeric text.
				result.append("["+JSON.toJSONString(rs.getString("name")==null?"":rs.getString("name").trim())+",\""+(rs.getString("total")==null?"":rs.getString("total").trim())+"\",\""+
						(rs.getString("amt")==null?"":rs.getString("amt").trim())+"\"],");
			}

			// After reading, the cursor moves to the last row and getRow gives the count, 0 when
			// empty; only then is the trailing comma removed.
			rs.last();
			int rsSize = rs.getRow();
			if ( rsSize > 0 )
			    result.deleteCharAt(result.length()-1);

			result.append("]}}");

			stmt.close();
			rs.close();
		}catch(Exception ex){
			System.out.println("CalneTraSesBean-->getStatisticsForCalneTraEchars-->strSql="+strSql);
			log.writeLog("ERROR",this.strCommonIP,this.strCommonUser,"getStatisticsForCalneTraEchars","getStatisticsForCalneTraEchars",ex.getMessage());
			throw new EJBException(ex.getMessage());
		}finally{
			try{
				if (stmt != null) stmt.close();
				if (conn != null) manager.freeConnection("usr"+tenantID,conn);
			}catch(Exception e){
				throw new EJBException(e.getMessage());
			}
		}
		return JSONObject.parseObject(result.toString());
	}


	//跟踪回显销售机会信息
	public void updateTheFollInfo(String tenantID,String maxId,String trk_id){
		// Links a follow-up record, the tbr_gestrk row trk_id, to the chance maxId, with both
		// values bound as parameters. Failures while disconnecting are only printed.
		DBManipulation1 dbManipulation = null;
		String strSql = null;
		try{
			if(tenantID==null || tenantID.equals(""))
				tenantID = "DBA";
			dbManipulation = new DBManipulation1("usr",tenantID);
			strSql = "update "+tenantID+".tbr_gestrk set c_salechanceid=? where c_id =?";
			dbManipulation.execUpdate(strSql, new String[] {maxId, trk_id});
		}catch(Exception e){
			System.err.println("CalneTraSesBean.updateTheFollInfo().Sql="+strSql);
			throw new EJBException(e);
		}finally{
			try{
				if (dbManipulation != null) dbManipulation.disConnect();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取部门及人员信息（根级为"all"）
	 * @param tenantID
	 * @return
	 */
	private Collection getDptAndStfInfo(String tenantID){
		// Returns a flat Vector of quadruples: code, name, kind ("dpt" or "stf") and indent level.
		// It starts with the root ("all", the customer name from SysInfSesBean for "EnterCRM",
		// "dpt", 0). Rows come ordered by department code, then staff number. When the code
		// changes, a department entry is written before its first staff entry; otherwise only the
		// staff entry is written. Because the WHERE clause tests staff columns, only departments
		// with at least one matching staff row appear.
		Connection conn = null;
		Statement stmt = null;
		String strSql = "";
		Vector vct = new Vector();
		try{
			String strdptcod = "";
			if(tenantID==null || tenantID.equals(""))
				tenantID = "DBA";
			SysInfSesBean sysinfSes = new SysInfSesBean();
			vct.add("all");
			vct.add(sysinfSes.getOneCstNam(tenantID,"EnterCRM"));
			vct.add("dpt");
			vct.add("0");

			conn = manager.getConnection("usr",tenantID);
			stmt = conn.createStatement();

			strSql = " SELECT a.c_dptcod,a.c_dptnam,b.c_stfnum,b.c_stfnam FROM "+tenantID+".ta_dptcod as a "
					+" left join  "+tenantID+".ta_stfcod as b on b.c_dptnum = a.c_dptcod "
					+" WHERE b.c_ex1='Y' AND b.c_mrk='Y' AND isnull(b.c_stfnam,'')<>'' AND a.c_mrk='Y' ORDER BY c_dptcod ASC,c_stfnum ASC ";

			ResultSet rs = stmt.executeQuery(strSql);

			while(rs.next()){
				String tmpdptcod = rs.getString("c_dptcod").trim();
				// The level is the code length divided by 4, so "00010002" is level 2 and its
				// staff are level 3.
				int level = tmpdptcod.length()/4;
				if(tmpdptcod.equals(strdptcod)){
					vct.add(rs.getString("c_stfnum").trim());
					vct.add(rs.getString("c_stfnam").trim());
					vct.add("stf");
					vct.add(Integer.toString(level+1));
				}else{
					vct.add(tmpdptcod);
					vct.add(rs.getString("c_dptnam").trim());
					vct.add("dpt");
					vct.add(Integer.toString(level));
					vct.add(rs.getString("c_stfnum").trim());
					vct.add(rs.getString("c_stfnam").trim());
					vct.add("stf");
					vct.add(Integer.toString(level+1));
				}

				// strdptcod remembers the previous row's department so repeated departments are
				// written once.
				strdptcod = tmpdptcod;
			}

			rs.close();
			stmt.close();
		}catch(Exception ex){
			System.out.println("CalneTraSesBean-->getDptAndStfInfo-->strSql："+strSql);
			log.writeLog("ERROR",this.strCommonIP,this.strCommonUser,"CalneTraSesBean","getDptAndStfInfo",ex.getMessage());
			throw new EJBException(ex.getMessage());
		}finally{
			try{
				if (stmt != null) stmt.close();
				if (conn != null) manager.freeConnection("usr"+tenantID,conn);
			}catch(Exception e){
				throw new EJBException(e.getMessage());
			}
		}

		return vct;
	}


	/***
	 * 按照年月排序
	 * @param tenantID
	 * @param startyearmonth 开始年月
	 * @param endyearmonth 结束年月
	 * @param countmonth 要计算的开始结束年月的月份差
	 * @return
	 */
	private Collection getSalesTargetsSortDate(String tenantID,String startyearmonth,String endyearmonth,int countmonth){
		// Produces flat triples of year-month text, year and month, one per month from
		// startyearmonth onward. It stops once the previous entry equals endyearmonth, which is
		// therefore included, or after countmonth entries. Months come from the yyyy-M-d format,
		// so they are not zero-padded: a start of Y-3 and end Y-5 with limit 12 gives Y-3, Y-4,
		// Y-5. An empty start gives an empty Vector, and an end that never matches runs to the
		// limit.
		Vector vct = new Vector();
		try{
			//			 定义要计算的年月的基本变量
			String start = startyearmonth;
			if(!start.equals("")){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
				Date timeDate = null;
				try {
					timeDate = sdf.parse(start);//日期
				} catch (ParseException e) {
					e.printStackTrace();
				}
				java.sql.Date dateTime = new java.sql.Date(timeDate.getTime());
				int m = 0;
				String yearmonth = "";
				int count = 0;
				while(true){
					if(yearmonth.equals(endyearmonth)){
						break;
					}
					GregorianCalendar call = new GregorianCalendar();
					call.setTime(dateTime);
					// Each pass adds m months to the fixed start date, so year rollover is handled
					// by the calendar.
					call.add(Calendar.MONTH, m);
					Date dd = call.getTime();
					DateFormat dff = new SimpleDateFormat("yyyy-M-d");
					yearmonth = dff.format(dd);
					// Cutting at the last dash drops the day, leaving year-month; the next two
					// lines split that into year and month.
					yearmonth = yearmonth.substring(0,yearmonth.lastIndexOf("-"));
					String strYear = yearmonth.substring(0,yearmonth.lastIndexOf("-"));
					String strMonth = yearmonth.substring(yearmonth.lastIndexOf("-")+1,yearmonth.length());
					vct.add(yearmonth);
					vct.add(strYear);
					vct.add(strMonth);
					m++;
					count ++;
					if(count==countmonth){
						break;
					}
				}
			}
		}catch(Exception ex){
			log.writeLog("ERROR",this.strCommonIP,this.strCommonUser,"CalneTraSesBean","getSalesTargetsSortDate",ex.getMessage());
			throw new EJBException(ex.getMessage());
		}

		return vct;
	}


	/**
	 * Builds the sales-target grid with one row per department or staff entry from
	 * getDptAndStfInfo, indented by level. For each month, three target cells are read from
	 * tba_salestarget (contract amount, payment amount, customer count), followed by three totals.
	 * With both start and end chosen, up to 12 months are shown. Otherwise two months are shown
	 * from the start, or from the current month when no start is chosen.
	 */
	public HashMap getSalesTargetsInfo(String tenantID, String usr_id,String sYear,String sMonth,String eYear,String eMonth){
		HashMap hm = new HashMap();
		Connection conn = null;
		Statement stmt = null;
		String strSql = "";
		StringBuffer strXML = new StringBuffer();

		StringBuffer strHeadXML = new StringBuffer();
		StringBuffer strDataXML = new StringBuffer();
		try{
			if(tenantID==null || tenantID.equals(""))
				tenantID = "DBA";


			String sYearMonth = sYear+"-"+sMonth;
			String eYearMonth = eYear+"-"+eMonth;


			OptSesEJBBean optSesEJB = new OptSesEJBBean();
			boolean isCn = "zh-cn".equals(Utils.nullToSpace(optSesEJB.getOptUsrSet(tenantID, usr_id, "LANGUAGEFLG")));


			Vector vctSortDate = null;
			if(!sYear.equals("") && !sMonth.equals("")){ //如果有选择开始的年月份
				//如果有选择结束的年月份
				if(!eYear.equals("") && !"".equals(eMonth)){
					vctSortDate = new Vector(getSalesTargetsSortDate(tenantID,sYearMonth,eYearMonth,12));
				}else{
					vctSortDate = new Vector(getSalesTargetsSortDate(tenantID,sYearMonth,eYearMonth,2));
				}
			}else{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M");

				sYearMonth = sdf.format(new Date());

				vctSortDate = new Vector(getSalesTargetsSortDate(tenantID,sYearMonth,eYearMonth,2));
			}

			Vector vctDptAndStf = new Vector(getDptAndStfInfo(tenantID));

			strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			strXML.append("<root>");
			strXML.append("<metadata category=\"grid\">");
			strXML.append("<rows>");

			strXML.append("<head>");
			if(vctSortDate.size()>0){
				String headParam = "";
				String rowcout1 = "";
				String rowcout2 = "";
				String rowcout3 = "";

				strHeadXML.append("<column type=\"ro\" id=\"name\" color=\"#C9DDF2\" align=\"left\" sort=\"na\" width=\"200\">"+(isCn?"用户":"User")+"</column>");
				for (int i = 0; i < vctSortDate.size(); i+=3) {
					headParam += (isCn?",合同额,回款额,客户数":",Contract Amount,Withdrawal Amount,Customer Counts");
					// Column index arithmetic: column 0 is the name, so month group i (0, 3, 6, …)
					// occupies columns i+1 to i+3. For two months the total formulas become c1+c4,
					// c2+c5 and c3+c6.
					String tmpYearMonth=vctSortDate.get(i).toString().trim();
					if(rowcout1.equals("")){
						rowcout1 = "c"+Integer.toString(i+1);
					}else{
						rowcout1 += "+c"+Integer.toString(i+1);
					}
					if(rowcout2.equals("")){
						rowcout2 = "c"+Integer.toString(i+2);
					}else{
						rowcout2 += "+c"+Integer.toString(i+2);
					}
					if(rowcout3.equals("")){
						rowcout3 = "c"+Integer.toString(i+3);
					}else{
						rowcout3 += "+c"+Integer.toString(i+3);
					}
					// Column ids like hte|Y-M are what upSalesTargetsForSft receives as cidValue;
					// the three prefixes choose the contract, payment or customer target.
					strHeadXML.append("<column id=\"hte|"+tmpYearMonth+"\" align=\"right\" sort=\"na\" width=\"60\" type=\"num\" >"+tmpYearMonth+"</column>");
					strHeadXML.append("<column id=\"hke|"+tmpYearMonth+"\" align=\"right\" sort=\"na\" width=\"60\" type=\"num\" >#cspan</column>");
					strHeadXML.append("<column id=\"khs|"+tmpYearMonth+"\" align=\"right\" sort=\"na\" width=\"60\" type=\"num\" >#cspan</column>");
				}

				// The three total columns compute their sums on the client from the formulas
				// collected above.
				strHeadXML.append("<column id=\"chte\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[="+rowcout1+"]\">"+(isCn?"合计":"Total")+"</column>");
				strHeadXML.append("<column id=\"chke\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[="+rowcout2+"]\">#cspan</column>");
				strHeadXML.append("<column id=\"ckhs\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[="+rowcout3+"]\">#cspan</column>");

				strHeadXML.append("<beforeInit>");
				strHeadXML.append("<call command=\"attachHeader\">");
				strHeadXML.append("<param><![CDATA[#rspan,"+(isCn?"合同额,回款额,客户数":"Contract Amount,Withdrawal Amount,Customer Counts")+headParam+"]]></param>");
				strHeadXML.append("</call>");
				strHeadXML.append("</beforeInit>");

			}
			conn = manager.getConnection("usr",tenantID);
			stmt = conn.createStatement();

			if(vctDptAndStf.size()>0){
				for (int i = 0; i < vctDptAndStf.size(); i+=4) {
					String stfnum = vctDptAndStf.get(i).toString().trim();
					String stfnam = vctDptAndStf.get(i+1).toString().trim();
					String type = vctDptAndStf.get(i+2).toString().trim();
					String position = vctDptAndStf.get(i+3).toString().trim();
					// Each level adds two non-breaking spaces before the name, producing the tree
					// indentation.
					for (int k = 0; k < Integer.valueOf(position); k++) {
						stfnam="&nbsp;&nbsp;"+stfnam;
					}
					if(vctSortDate.size()>0){
						// The row id stfnum|type is what upSalesTargetsForSft receives as
						// ridValue.
						strDataXML.append("<row id=\""+stfnum+"|"+type+"\">"); //type--->dpt:部门；stf：人员
						strDataXML.append("<cell><![CDATA["+stfnam+"]]></cell>");
						for (int j = 0; j < vctSortDate.size(); j+=3) {
							//查询这个人员或部门某年某月的数据
							strSql = " SELECT * FROM "+tenantID+".tba_salestarget where c_stfnum='"+stfnum+"' and c_type='"+type+"' "
									+ " and c_year="+vctSortDate.get(j+1).toString().trim()+" and c_month="+vctSortDate.get(j+2).toString().trim()+"  ";

							ResultSet rs = stmt.executeQuery(strSql);

							// At most one target row per entity, type and month is read; no row
							// gives three empty cells.
							if(rs.next()){
								strDataXML.append("<cell>"+(rs.getString("c_contractamt")==null?"":rs.getString("c_contractamt").trim())+"</cell>");
								strDataXML.append("<cell>"+(rs.getString("c_paymentamt")==null?"":rs.getString("c_paymentamt").trim())+"</cell>");
								strDataXML.append("<cell>"+(rs.getString("c_customeramt")==null?"":rs.getString("c_customeramt").trim())+"</cell>");
							}else{
								strDataXML.append("<cell></cell>");
								strDataXML.append("<cell></cell>");
								strDataXML.append("<cell></cell>");
							}
							rs.close();
						}
						// The three trailing cells are left empty because their column types
						// compute the totals on the client.
						strDataXML.append("<cell></cell>");
						strDataXML.append("<cell></cell>");
						strDataXML.append("<cell></cell>");
						strDataXML.append("</row>");
					}
				}
			}

			stmt.close();

			strXML.append(strHeadXML); //表头动态拼
			strXML.append("</head>");
			strXML.append(strDataXML); //数据的动态拼
			strXML.append("</rows>");
			strXML.append("</metadata>");
			strXML.append("</root>");

			hm.put("strXML", strXML);
		}catch(Exception ex){
			System.err.println("CalneTraSesBean-->getSalesTargetsInfo-->strSql="+strSql);
			throw new EJBException(ex.getMessage());
		}finally{
			try{
				if (stmt != null) stmt.close();
				if (conn != null) manager.freeConnection("usr"+tenantID,conn);
			}catch(Exception e){
				throw new EJBException(e.getMessage());
			}
		}
		return hm;
	}

	//更新或新增员工/部门的销售目标
	public boolean upSalesTargetsForSft(String tenantID,String ridValue,String cidValue,int data){
		// Saves one edited target cell. ridValue "stfnum|type" and cidValue "property|year-month"
		// come from the grid ids of getSalesTargetsInfo. For example, "0001|dpt" with "hke|Y-5"
		// sets c_paymentamt of department 0001 for month 5 of year Y. A negative value or an empty
		// id returns false at once. If a row exists, only the chosen column is updated; otherwise
		// a row is inserted with the chosen column set and the other two at 0.
		Connection conn = null;
		PreparedStatement stmt = null;
		String strSql = "";
		boolean result=false;
		try{
			if(data<0){
				return false;
			}
			if(ridValue.equals("")||cidValue.equals("")){
				return false;
			}
			if (tenantID == null || tenantID.equals(""))
				tenantID = "DBA";
			String stfnum="";
			String type="";
			String property="";
			String year="";
			String month="";
			// Missing separators make indexOf return -1 and the substring calls throw, ending in
			// EJBException.
			stfnum=ridValue.substring(0,ridValue.indexOf("|"));
			type=ridValue.substring(ridValue.indexOf("|")+1);
			property=cidValue.substring(0,cidValue.indexOf("|"));
			year=cidValue.substring(cidValue.indexOf("|")+1,cidValue.indexOf("-"));
			month=cidValue.substring(cidValue.indexOf("-")+1);

			//年月只允许数字
			int iYear=Integer.parseInt(year.trim());
			int iMonth=Integer.parseInt(month.trim());
			
			String tmpSql=" WHERE c_year=? AND c_month=? AND c_type=? AND c_stfnum=?";
			String columnName="";
			String column="";
			
			// column lists the chosen column first so it lines up with the fifth placeholder in
			// the insert, and the last two get 0. An unknown property leaves columnName empty, and
			// the SQL fails.
			if(property.equals("hte")){
				columnName="c_contractamt";
				column=",c_contractamt,c_paymentamt,c_customeramt";
			}else if(property.equals("hke")){
				columnName="c_paymentamt";
				column=",c_paymentamt,c_contractamt,c_customeramt";
			}else if(property.equals("khs")){
				columnName="c_customeramt";
				column=",c_customeramt,c_contractamt,c_paymentamt";
			}
			
			conn = manager.getConnection("usr", tenantID);
			//查询销售目标是否存在
			strSql = "SELECT * FROM " + tenantID + ".tba_salestarget "+tmpSql+" ";
			stmt = conn.prepareStatement(strSql);
			stmt.setInt(1, iYear);
			stmt.setInt(2, iMonth);
			stmt.setString(3, type);
			stmt.setString(4, stfnum);
			
			ResultSet rs = stmt.executeQuery();
			// Existence is checked with a separate query, and the first statement is closed before
			// the next is prepared.
			boolean exists = rs.next();
			rs.close();
			stmt.close();
			if(exists){
				strSql="UPDATE " + tenantID + ".tba_salestarget SET "+columnName+"="
				+"?  "+tmpSql+" ";
				stmt = conn.prepareStatement(strSql);
				stmt.setInt(1, data);
				stmt.setInt(2, iYear);
				stmt.setInt(3, iMonth);
				stmt.setString(4, type);
				stmt.setString(5, stfnum);
				
			}else{
				strSql= " INSERT  INTO " + tenantID + ".tba_salestarget (c_year,c_month,c_type,c_stfnum"
				+column+") VALUES (?,?,?,?,?,0,0) ";
				stmt = conn.prepareStatement(strSql);
				stmt.setInt(1, iYear);
				stmt.setInt(2, iMonth);
				stmt.setString(3, type);
				stmt.setString(4, stfnum);
				stmt.setInt(5, data);
			}
			stmt.executeUpdate();
			stmt.close();
			result=true;
		}catch(Exception ex){
			result=false;
			System.out.println("CalneTraSesBean-->upSalesTargetsForSft-->strSql："+strSql);
			throw new EJBException(ex.getMessage());
		}finally{
			try{
				if (stmt != null) stmt.close();
				if(conn!=null){
					manager.freeConnection("usr" + tenantID, conn);
				}
			}catch(Exception e1){
				log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", "upSalesTargetsForSft", e1.getMessage());
				throw new EJBException(e1.getMessage());
			}
		}
		return result;
	}
	/**
	 * Compares contract targets with signed contracts per month. Entries come from
	 * getDptAndStfInfo. A department resolves to its users through getUsrIdStrByMoreDptnum, a
	 * staff entry to its first user id, and the root "all" is not filtered by owner. Each month
	 * triple holds the target from tba_salestarget, the sum of tbt_salecontracth amounts whose
	 * status is not '0' and whose c_subdate starts with that month, and a percent computed on the
	 * client. A second grid from getContractBalaamt is appended inside the same metadata.
	 */
	public HashMap getSalesContractValueInfo(String tenantID,String usr_id,String sYear,String sMonth,String eYear,String eMonth){
		HashMap hm = new HashMap();
		Connection conn = null;
		Statement stmt = null;
		String strSql = "";
		StringBuffer strXML = new StringBuffer();
		StringBuffer strHeadXML = new StringBuffer();
		StringBuffer strDataXML = new StringBuffer();
		try{
			if (tenantID == null || tenantID.equals(""))
				tenantID = "DBA";

			//根据选择的年月获取显示的年月
			OptSesEJBBean optSesEJB = new OptSesEJBBean();
			boolean isCn = "zh-cn".equals(Utils.nullToSpace(optSesEJB.getOptUsrSet(tenantID, usr_id, "LANGUAGEFLG")));
			
			String sYearMonth=sYear+"-"+sMonth;
			String eYearMonth=eYear+"-"+eMonth;
			Vector vctSortDate = null;
			if(!sYear.equals("")&&!sMonth.equals("")){
				if(!eYear.equals("")&&!eMonth.equals("")){
					vctSortDate=new Vector(getSalesTargetsSortDate(tenantID,sYearMonth,eYearMonth,12));
				}else{
					vctSortDate=new Vector(getSalesTargetsSortDate(tenantID,sYearMonth,eYearMonth,2));
				}	
			}else{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M");
				sYearMonth= sdf.format(new Date());
				vctSortDate = new Vector(getSalesTargetsSortDate(tenantID, sYearMonth, eYearMonth,2));
			}
			//获取所有部门和员工信息
			Vector vctDptAndStf = new Vector(getDptAndStfInfo(tenantID));
			
			strXML.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			strXML.append("<root>");
			strXML.append("<metadata category=\"grid\">");
			strXML.append("<rows name=\"grid1\">");
			strXML.append("<head>");
			if(vctSortDate.size()>0){
				String headParam="";
				String rowcout1="";
				String rowcout2="";
				String rowcout3="";
				strHeadXML.append("<column type=\"ro\" id=\"name\" color=\"#C9DDF2\" align=\"left\" sort=\"na\" width=\"200\">"+(isCn?"用户":"User")+"</column>");
				for(int i=0; i<vctSortDate.size(); i=i+3){
					headParam=headParam+(isCn?",目标,完成,%":",Target,Finish,%");
					String tmpYearMonth = vctSortDate.get(i).toString().trim();
					
					if(rowcout1.equals("")){
						rowcout1="c"+Integer.toString(i+1);
					}else{
						rowcout1=rowcout1+"+c"+Integer.toString(i+1);
					}
					
					if(rowcout2.equals("")){
						rowcout2="c"+Integer.toString(i+2);
					}else{
						rowcout2=rowcout2+"+c"+Integer.toString(i+2);
					}
					
					if(rowcout3.equals("")){
						rowcout3="c"+Integer.toString(i+3);
					}else{
						rowcout3=rowcout3+"+c"+Integer.toString(i+3);
					}

					String tmpsum="+c"+Integer.toString(i+2)+"/"+"+c"+Integer.toString(i+1);
					strHeadXML.append("<column id=\"hte|"+tmpYearMonth+"\" align=\"right\" sort=\"na\" width=\"60\" type=\"num\" >"
					+ tmpYearMonth + "</column>");
					
					strHeadXML.append("<column id=\"hke|"+tmpYearMonth+"\" align=\"right\" sort=\"na\" width=\"60\" type=\"num\" >#cspan</column>");

					// Percent column formula: for month group i it divides column i+2 (finished)
					// by column i+1 (target) and multiplies by 100, e.g. c2/c1*100 for the first
					// month. The total column does the same with the summed columns.
					strHeadXML.append("<column id=\"khs|"+tmpYearMonth+"\" align=\"right\" sort=\"na\" width=\"60\" type=\"num[="+tmpsum+"*100]\" >#cspan</column>");

				}
				
				strHeadXML.append("<column id=\"chte\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[="+rowcout1+"]\">"+(isCn?"合计":"Total")+"</column>");
				
				strHeadXML.append("<column id=\"chke\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[="+rowcout2+"]\">#cspan</column>");

				strHeadXML.append("<column id=\"ckhs\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[=(("+rowcout2+")/("+rowcout1+"))*100]\">#cspan</column>");
				
				strHeadXML.append("<beforeInit>");
				strHeadXML.append("<call command=\"attachHeader\">");
				strHeadXML.append("<param>"+"<![CDATA[#rspan,"+(isCn?"目标,完成,%":"Target,Finish,%")+headParam+"]]>"+"</param>");
				strHeadXML.append("</call>");
				strHeadXML.append("</beforeInit>");
			}
			conn = manager.getConnection("usr", tenantID);
			stmt = conn.createStatement();
			
			//循环 部门员工
			if(vctDptAndStf.size()>0){
				for (int i = 0; i < vctDptAndStf.size(); i=i+4) {
					String stfnum = vctDptAndStf.get(i).toString().trim();
					String stfnam = vctDptAndStf.get(i + 1).toString().trim();
					String type = vctDptAndStf.get(i + 2).toString().trim();
					String position = vctDptAndStf.get(i + 3).toString().trim();
					for (int k = 0; k < Integer.valueOf(position).intValue(); k = k+1) {
						stfnam = "&nbsp;&nbsp;" + stfnam;
					}
					
					//查询该部门或员工对应的用户id
					String usr_id2="";
					if (type.equals("dpt")) {
						if(!stfnum.equals("all")){
							usr_id2 = getUsrIdStrByMoreDptnum(tenantID,stfnum);
						}
					}else{
						ArrayList al_Tmp=getUseridForStfnum(tenantID,stfnum);
						if(al_Tmp.size()>0){
							usr_id2="'"+al_Tmp.get(0).toString().trim()+"'";
						}
					}
					// An entity without users gets '::&&' so the IN filter stays in the query.
					if(usr_id2.equals("")){
						usr_id2="'::&&'";
					}
					
					//月份无数据,则后续无数据
					if(vctSortDate.size()>0){
						strDataXML.append("<row id=\"" + stfnum + "|" + type + "\">");
						strDataXML.append("<cell><![CDATA[" + stfnam + "]]></cell>");
						for(int j=0;j<vctSortDate.size();j=j+3){
							
							String tmpDate="";
							// The month text is reparsed so that Y-3 becomes Y-03. java.sql.Date
							// prints yyyy-mm-dd, and cutting at the last dash leaves yyyy-mm for
							// the LIKE prefix.
							if(!vctSortDate.get(j).toString().trim().equals("")){
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
								Date timeDate=null;
								try {
									timeDate = sdf.parse(vctSortDate.get(j).toString().trim());
								} catch (ParseException e) {
									e.printStackTrace();
								}
								java.sql.Date dateTime = new java.sql.Date(timeDate.getTime());
								tmpDate=dateTime.toString().trim().substring(0, dateTime.toString().trim().lastIndexOf("-"));
							}
							// The target is a scalar subquery inside the same select, so one query
							// yields both values.
							String tmpSql=" SELECT c_contractamt FROM "+tenantID+".tba_salestarget "
							+" where c_stfnum='"+stfnum+"' and c_type='"+type+"' "
							+" and c_year="+vctSortDate.get(j+1).toString().trim()+" and c_month="
							+vctSortDate.get(j+2).toString().trim()+" ";
							
							// The root entry sums every contract of the month; other entries
							// restrict c_stfnum to the resolved user ids.
							if(stfnum.equals("all")){
								//查询所有销售合同相关信息
								strSql=" SELECT sum(c_amt) as c_amt,( "
								+tmpSql
								+" ) as c_contractamt  FROM "+tenantID+".tbt_salecontracth "
								+" WHERE  c_status<>'0' AND c_subdate LIKE '"+tmpDate+"%' ";
							}else{
								//查询指定用户的合同额
								strSql=" SELECT sum(c_amt) as c_amt,( "
								+tmpSql
								+" ) as c_contractamt  FROM "+tenantID+".tbt_salecontracth "
								+" WHERE c_stfnum IN ("+usr_id2+") AND c_status<>'0' AND c_subdate LIKE '"+tmpDate+"%' ";
							}
							ResultSet rs = stmt.executeQuery(strSql);
							if(rs.next()){
								strDataXML.append("<cell>"+(rs.getString("c_contractamt") == null?"":rs.getString("c_contractamt").trim())+"</cell>");
								strDataXML.append("<cell>"+(rs.getString("c_amt") == null?"":rs.getString("c_amt").trim())+"</cell>");
								strDataXML.append("<cell></cell>");
							}else{
								strDataXML.append("<cell></cell>");
								strDataXML.append("<cell></cell>");
								strDataXML.append("<cell></cell>");
							}	
							rs.close();
						}
						strDataXML.append("<cell></cell>");
						strDataXML.append("<cell></cell>");
						strDataXML.append("<cell></cell>");
						strDataXML.append("</row>");
					}
				}
			}
			stmt.close();
			strXML.append(strHeadXML);
			strXML.append("</head>");
			strXML.append(strDataXML);
			strXML.append("</rows>");
			
			//追加合同余款表格
			HashMap tmphm=getContractBalaamt(tenantID,isCn,vctSortDate,vctDptAndStf);
			strXML.append((StringBuffer)tmphm.get("strXML"));
			strXML.append("</metadata>");
			strXML.append("</root>");
			hm.put("strXML", strXML);
		}catch(Exception ex){
			System.err.println("CalneTraSesBean-->getSalesContractValueInfo-->strSql="+strSql);
			throw new EJBException(ex.getMessage());
		}finally{
			try{
				if (stmt != null) stmt.close();
				if(conn!=null){
					manager.freeConnection("usr" + tenantID, conn);
				}
			}catch(Exception e1){
				throw new EJBException(e1.getMessage());
			}
		}
		return hm;
	}

	/**
	 * Builds grid2, the contract balance counterpart. Targets come from c_paymentamt and actuals
	 * from summed c_balaamt in the v_contractbalaamt view, per entity and month as in
	 * getSalesContractValueInfo. The returned XML is a bare rows element for embedding in the
	 * caller's metadata.
	 */
	private HashMap getContractBalaamt(String tenantID, boolean isCn,Vector vctSortDate, Vector vctDptAndStf) {
		// 定义参数
		HashMap hm = new HashMap();
		// 定义数据库连接
		Connection conn = null;
		String strSql = "";

		// 定义要返回给页面的XML字符串
		StringBuffer strXML = new StringBuffer();
		StringBuffer strHeadXML = new StringBuffer();
		StringBuffer strDataXML = new StringBuffer();

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}

			strXML.append("<rows name=\"grid2\">");
			strXML.append("<head>");

			if (vctSortDate.size() > 0) {
				String headParam = "";
				String rowcout1 = "";
				String rowcout2 = "";
				String rowcout3 = "";

				// The name header reads 用户 whatever isCn says.
				strHeadXML.append(
						"<column type=\"ro\" id=\"name\" color=\"#C9DDF2\" align=\"left\" sort=\"na\" width=\"200\">用户</column>");

				// vctSortDate 每三项为一组：年月、年、月
				for (int i = 0; i < vctSortDate.size(); i++) {
					// 表头参数
					headParam = headParam + (isCn ? ",目标,完成,%" : ",Target,Finish,%");

					String tmpYearMonth = vctSortDate.get(i).toString().trim();

					if (rowcout1.equals("")) {
						rowcout1 = "c" + Integer.toString(i + 1);
					} else {
						rowcout1 = rowcout1 + "+c" + Integer.toString(i + 1);
					}
					if (rowcout2.equals("")) {
						rowcout2 = "c" + Integer.toString(i + 2);
					} else {
						rowcout2 = rowcout2 + "+c" + Integer.toString(i + 2);
					}
					if (rowcout3.equals("")) {
						rowcout3 = "c" + Integer.toString(i + 3);
					} else {
						rowcout3 = rowcout3 + "+c" + Integer.toString(i + 3);
					}

					String tmpsum = "+c" + Integer.toString(i + 2) + "/" + "+c" + Integer.toString(i + 1);
					strHeadXML.append("<column id=\"hte|" + tmpYearMonth
							+ "\" align=\"right\" sort=\"na\" width=\"60\" type=\"num\" >" + tmpYearMonth + "</column>");
					strHeadXML.append("<column id=\"hke|" + tmpYearMonth
							+ "\" align=\"right\" sort=\"na\" width=\"60\" type=\"num\" >#cspan</column>");
					strHeadXML.append("<column id=\"khs|" + tmpYearMonth
							+ "\" align=\"right\" sort=\"na\" width=\"60\" type=\"num[=" + tmpsum
							+ "*100]\" >#cspan</column>");

					// Together with the loop increment, this advances three entries per month
					// triple.
					i = i + 2;
				}

				// 合计列
				strHeadXML.append("<column id=\"chte\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[="
						+ rowcout1 + "]\">" + (isCn ? "合计" : "Total") + "</column>");
				strHeadXML.append("<column id=\"chke\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[="
						+ rowcout2 + "]\">#cspan</column>");
				strHeadXML.append("<column id=\"ckhs\" align=\"right\" sort=\"na\" width=\"60\" color=\"#C9DDF2\" type=\"num[=(("
						+ rowcout2 + ")/(" + rowcout1 + "))" + "*100]\">#cspan</column>");
				strHeadXML.append("<beforeInit>");
				strHeadXML.append("<call command=\"attachHeader\">");
				strHeadXML.append("<param><![CDATA[#rspan," + (isCn ? "目标,完成,%" : "Target,Finish,%") + headParam
						+ "]]></param>");
				strHeadXML.append("</call>");
				strHeadXML.append("</beforeInit>");
			}

			conn = manager.getConnection("usr", tenantID);
			Statement stmt = conn.createStatement();

			if (vctDptAndStf.size() > 0) {
				// The entity loop advances by four at its end, one quadruple per entity.
				for (int i = 0; i < vctDptAndStf.size();) {
					String stfnum = vctDptAndStf.get(i).toString().trim(); // 编号
					String stfnam = vctDptAndStf.get(i + 1).toString().trim(); // 用户名
					String type = vctDptAndStf.get(i + 2).toString().trim(); // dpt
																				// 表示部门，其他表示用户
					String position = vctDptAndStf.get(i + 3).toString().trim(); // 树形的层级
																					// 缩进的位置

					for (int z = 0; z < Integer.valueOf(position); z++) {
						stfnam = "&nbsp;&nbsp;" + stfnam;
					}
					String usr_id = "";

					if (type.equals("dpt")) {
						if (!stfnum.equals("all")) {
							usr_id = getUsrIdStrByMoreDptnum(tenantID, stfnum);
						}
					} else {
						ArrayList al_Tmp = getUseridForStfnum(tenantID, stfnum);
						if (al_Tmp.size() > 0) {
							usr_id = "'" + al_Tmp.get(0).toString().trim() + "'";
						}
					}

					if (usr_id.equals("")) {
						usr_id = "'::&&'";
					}

					if (vctSortDate.size() > 0) {
						strDataXML.append("<row id=\"" + stfnum + "|" + type + "\">");
						strDataXML.append("<cell><![CDATA[" + stfnam + "]]></cell>");

						for (int i1 = 0; i1 < vctSortDate.size(); i1++) {
							String tmpSql = "";
							String tmpDate = "";
							if (!vctSortDate.get(i1).toString().trim().equals("")) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
								Date timeDate = null;
								try {
									timeDate = sdf.parse(vctSortDate.get(i1).toString().trim());
								} catch (ParseException e) {
									e.printStackTrace();
								}
								java.sql.Date dateTime = new java.sql.Date(timeDate.getTime());
								tmpDate = dateTime.toString().trim().substring(0, dateTime.toString().trim().lastIndexOf("-"));
							}

							tmpSql = " SELECT c_paymentamt FROM " + tenantID
									+ ".tba_salestarget where c_stfnum='" + stfnum + "' and c_type='" + type + "' "
									+ " and c_year=" + vctSortDate.get(i1 + 1).toString().trim() + " and c_month="
									+ vctSortDate.get(i1 + 2).toString().trim() + " ";

							if (stfnum.equals("all")) {
								strSql = " SELECT sum(c_balaamt) as c_amt,( " + tmpSql + " ) as c_contractamt  FROM " + tenantID
										+ ".v_contractbalaamt " + " WHERE c_subdate LIKE '" + tmpDate + "%' ";

							} else {
								strSql = " SELECT sum(c_balaamt) as c_amt,( " + tmpSql + " ) as c_contractamt  FROM " + tenantID
										+ ".v_contractbalaamt " + " WHERE c_stfnum IN (" + usr_id + ") AND c_subdate LIKE '"
										+ tmpDate + "%' ";
							}

							ResultSet rs = stmt.executeQuery(strSql);
							if (rs.next()) {
								strDataXML.append("<cell>"
										+ (rs.getString("c_contractamt") == null ? "" : rs.getString("c_contractamt").trim())
										+ "</cell>");
								strDataXML.append(
										"<cell>" + (rs.getString("c_amt") == null ? "" : rs.getString("c_amt").trim()) + "</cell>");
								strDataXML.append("<cell></cell>");
							} else {
								strDataXML.append("<cell></cell>");
								strDataXML.append("<cell></cell>");
								strDataXML.append("<cell></cell>");
							}

							// Together with the loop increment, this moves to the next month
							// triple.
							i1 = i1 + 2;
							rs.close(); 
						}
						strDataXML.append("<cell></cell>");
						strDataXML.append("<cell></cell>");
						strDataXML.append("<cell></cell>");
						strDataXML.append("</row>");
					}
					i = i + 4;
				}

			}

			stmt.close();

			strXML.append(strHeadXML);
			strXML.append("</head>");
			strXML.append(strDataXML);
			strXML.append("</rows>");

			hm.put("strXML", strXML);

		} catch (Exception ex) {
			System.err.println("CalneTraSesBean-->getContractBalaamt-->strSql=" + strSql);
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (conn != null) {
					manager.freeConnection("usr" + tenantID, conn);
				}
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		return hm;
	}

	// 按阶段、月份或人员查询销售机会明细
	public JSONObject getOneStatisticsCalneTraDetail(String tenantID, String creatstart, String creatend,
			String contractstart, String contractend, String symbol, String amt, String usrid, String state,
			String type, String usr_id, String colNam) {

		// Lists the chances behind one chart bar as
		// {"result":[{subject,gesnam,createdate,contractdate,amt,user},...]}. It applies the same
		// date, amount and owner filters as the statistics report, plus one more condition built
		// from colNam according to type, all bound in placeholder order. An unparseable end date
		// falls back to today, and a bad operator throws IllegalArgumentException. An unknown type
		// runs no query and returns an empty result.
		Connection conn = null;
		PreparedStatement stmt = null;
		String strSql = "";
		boolean available = false;
		StringBuilder strJson = new StringBuilder();
		int number = 0;
		String createnddate = "";
		String conenddate = "";
		String tempsql = "";
		// 查询条件的参数值，按占位符顺序
		ArrayList<String> sqlParams = new ArrayList<String>();

		try {
			if (tenantID == null || tenantID.equals("")) {
				tenantID = "DBA";
			}

			if (!creatend.equals("")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date timeDate = null;
				try {
					timeDate = sdf.parse(creatend);
				} catch (ParseException e) {
					timeDate = new Date();
				}

				java.sql.Date dateTime = new java.sql.Date(timeDate.getTime());

				int days = 1;
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(dateTime);
				cal.add(Calendar.DATE, days);
				Date d = cal.getTime();
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd"); // 按yyyy-MM-dd格式输出

				createnddate = df.format(d);

			}
			if (!contractend.equals("")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date timeDate = null;
				try {
					timeDate = sdf.parse(contractend);
				} catch (ParseException e) {
					timeDate = new Date();
				}

				java.sql.Date dateTime = new java.sql.Date(timeDate.getTime());

				int days = 1;
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(dateTime);
				cal.add(Calendar.DATE, days);
				Date d = cal.getTime();
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd"); // 按yyyy-MM-dd格式输出

				conenddate = df.format(d);

			}
			if (!creatstart.equals("")) {
				tempsql = " and q.c_createdate>?";
				sqlParams.add(creatstart);
			}
			if (!createnddate.equals("")) {
				tempsql = tempsql + " and q.c_createdate<?";
				sqlParams.add(createnddate);
			}
			if (!contractstart.equals("")) {
				tempsql = tempsql + " and q.c_contractdate>?";
				sqlParams.add(contractstart);
			}
			if (!conenddate.equals("")) {
				tempsql = tempsql + " and q.c_contractdate<?";
				sqlParams.add(conenddate);
			}
			if (!amt.equals("")) {

				if (symbol.equals("")) {
					symbol = ">";
				}
				// The operator is trimmed before it is checked against the seven allowed forms.
				symbol = symbol.trim();
				if (!(symbol.equals("=") || symbol.equals(">") || symbol.equals("<") || symbol.equals(">=")
						|| symbol.equals("<=") || symbol.equals("<>") || symbol.equals("!="))) {
					throw new IllegalArgumentException("Unsupported comparison operator: " + symbol);
				}

				tempsql = tempsql + " and q.c_amt" + symbol + "?";
				sqlParams.add(amt);
			}
			if (!usrid.equals("")) {
				tempsql = tempsql + " and q.c_user=?";
				sqlParams.add(usrid);
			}

			UsrPrmSesEJBBean usrPrmSesEJB = new UsrPrmSesEJBBean();
			// getUsrLstActive is searched as a flat list where a user id is followed by its name;
			// ids not in it fall back to a getStfnam lookup.
			Vector vct = new Vector(usrPrmSesEJB.getUsrLstActive(tenantID));
			String prvlg = PrgForCstQry.getCustomQryPrilege(tenantID, usr_id);

			// 判断是按什么条件查询
			if (type.equals("stage")) {

				// colNam is added last, so its placeholder follows all filter placeholders; for
				// month it becomes a prefix pattern, the label followed by %.
				tempsql = tempsql
						+ " and q.c_stageid in ( select c_id from " + tenantID + ".tba_salestage where c_name =? )";
				sqlParams.add(colNam);

				strSql = " SELECT c_gesnum,c_subject " + ",(select c_gesnam from  " + tenantID + ".tba_gescod aa where aa.c_gesnum = q.c_gesnum ) as c_gesnam "
						+ ", q.c_createdate, q.c_contractdate ,q.c_amt,q.c_user " + " FROM " + tenantID
						+ ".tba_calnetra as q where 1=1 " + tempsql + prvlg.replaceFirst("c_gesnum", "q.c_gesnum") + "  order by q.c_stageid ";
				available = true;
			} else if (type.equals("month")) {
				tempsql = tempsql
						+ " and q.c_stageid in ( select c_id from  "
						+ tenantID + ".tba_salestage where c_createdate like ? )";
				sqlParams.add(colNam + "%");

				strSql = " SELECT c_gesnum,c_subject " + ",(select c_gesnam from  " + tenantID + ".tba_gescod aa where aa.c_gesnum = q.c_gesnum ) as c_gesnam "
						+ ", q.c_createdate, q.c_contractdate ,q.c_amt,q.c_user " + " FROM " + tenantID
						+ ".tba_calnetra as q where 1=1 " + tempsql + prvlg.replaceFirst("c_gesnum", "q.c_gesnum") + "  order by q.c_stageid ";
				available = true;
			} else if (type.equals("person")) {
				tempsql = tempsql
						+ " and q.c_stageid in ( select c_id from  "
						+ tenantID + ".tba_salestage where c_user =? )";
				sqlParams.add(colNam);

				strSql = " SELECT c_gesnum,c_subject " + ",(select c_gesnam from  " + tenantID + ".tba_gescod aa where aa.c_gesnum = q.c_gesnum ) as c_gesnam "
						+ ", q.c_createdate, q.c_contractdate ,q.c_amt,q.c_user " + " FROM " + tenantID
						+ ".tba_calnetra as q where 1=1 " + tempsql + prvlg.replaceFirst("c_gesnum", "q.c_gesnum") + "  order by q.c_stageid ";
				available = true;
			}

			// 定义要返回给页面的JSON字符串
			strJson.append("{\"result\":[");

			// available stays false for an unknown type, so no connection is taken and the result
			// stays {"result":[]}.
			if (available) {
				// 获取sid
				String sid = UrlFilterCache.getInstance("").getUrlFilter("", "entersoft-sid").getParameter();
				conn = manager.getConnection("usr", tenantID);
				stmt = conn.prepareStatement(strSql);
				for (int p = 0; p < sqlParams.size(); p++) {
					stmt.setString(p + 1, sqlParams.get(p));
				}
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					++number;

					strJson.append("{\"subject\":" + JSON.toJSONString(Utils.nullToSpace(rs.getString("c_subject"))) + ",");

					String mid = MD5.MD5StrEncodeToStr(sid + Utils.nullToSpace(rs.getString("c_gesnum")));
					// gesnam is text^url; the url carries the customer number and, as mid, an MD5
					// of sid plus that number.
					strJson.append("\"gesnam\":" + JSON.toJSONString(Utils.nullToSpace(rs.getString("c_gesnam")) + "^" + "../module/r0511_lst_new.jsp?gesnum=" + Utils.nullToSpace(rs.getString("c_gesnum")) + "&mid=" + mid) + ",");

					// Dates are cut to 19 characters, the yyyy-MM-dd HH:mm:ss part.
					strJson.append(
							"\"createdate\":\"" + StringUtils.substring(Utils.nullToSpace(rs.getString("c_createdate")), 0, 19) + "\",");
					strJson.append("\"contractdate\":\"" + StringUtils.substring(Utils.nullToSpace(rs.getString("c_contractdate")), 0, 19)
							+ "\",");
					strJson.append("\"amt\":\"" + Utils.nullToSpace(rs.getString("c_amt")) + "\",");

					String user = Utils.nullToSpace(rs.getString("c_user"));
					// A user found in the active list takes the entry after the id as its name;
					// otherwise one extra query per row reads the name.
					strJson.append("\"user\":" + JSON.toJSONString(vct.indexOf(user) < 0 ? getStfnam(tenantID, user) : vct.get(vct.indexOf(user) + 1))
							+ "},");
				}

				rs.close();
				stmt.close();
			}

			// Each object ends with a comma; the last one is removed only when at least one row
			// was written, leaving the opening bracket in place.
			if (number > 0) {
				strJson.deleteCharAt(strJson.length() - 1);
			}

			strJson.append("]}");
		}

		catch (Exception ex) {
			System.out.println("CalneTraSesBean-->getStatisticsForCalneTra-->strSql=" + strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean",
					"getStatisticsForCalneTra", ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				if (stmt != null) stmt.close();
				if (conn != null) {
					manager.freeConnection("usr" + tenantID, conn);
				}
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}

		// The assembled text is parsed by fastjson after the connection has been released.
		return JSONObject.parseObject(strJson.toString());
	}
}
