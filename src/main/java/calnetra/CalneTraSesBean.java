package calnetra;

import common.db.DBConnectionManager;
import common.db.DBManipulation1;
import common.log.Logger;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.ejb.EJBException;

/**
 * Title: 销售机会
 */

public class CalneTraSesBean
{

    DBConnectionManager manager = DBConnectionManager.getInstance();
    static Logger log = new Logger();
    String strCommonIP = "";
    String strCommonUser = "";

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
    	String strFunName="addOneCalneTra";
		
    	DBManipulation1 dbManipulation = null ;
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

			if(salechanceinfo != null)
			{

			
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
				
				contractdate = salechanceinfo.getC_contractdate();
				if(contractdate==null || contractdate.equals(""))
					contractdate="null";
				else
					contractdate = contractdate.trim();
			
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
				strSql.append("getdate(), ");
				strSql.append("'").append(sqlText(contractdate)).append("',");
				
				strSql.append("'").append(sqlText(amt)).append("',");
				strSql.append("'").append(sqlText(stageid)).append("',");
				strSql.append("'").append(sqlText(possibility)).append("',");
				strSql.append("'").append(sqlText(status)).append("',");
				strSql.append("'").append(sqlText(remark)).append("',");
				strSql.append("'").append(sqlText(findDate)).append("',");
				
				strSql.append("getdate(), ");
				strSql.append("getdate() ");
				
				strSql.append(") ");
				
				addflg = dbManipulation.execUpdate(strSql.toString());
				
				//获取随同新增的销售机会的ID号
				if(addflg==true)
				{
					strSql = new StringBuffer();
					strSql.append("SELECT ");
					strSql.append("      max(c_id) as c_id ");
					strSql.append("FROM ");
					strSql.append(tenantID);
					strSql.append(".tba_calnetra ");
					al_Tmp = dbManipulation.execSQL(strSql.toString(),1);
					for (Iterator it = al_Tmp.iterator(); it.hasNext();) 
					{
						al_Tmp2 = (ArrayList) it.next();
					}
		
					//增加销售阶段变更记录表 tba_salepropulsion
					if((al_Tmp2.get(0).toString().trim())!= null)
					{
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
						strSql.append(al_Tmp2.get(0).toString().trim()).append(",");
						strSql.append("'").append(sqlText(stageid)).append("',");
						strSql.append("getdate(), ");					
						strSql.append("'").append(sqlText(possibility)).append("',");
						strSql.append("'").append(sqlText(remark)).append("'");
						
						
						strSql.append(") ");	   
	
						addflg = dbManipulation.execUpdate(strSql.toString());
					}
				}
		  }
		}catch (Exception ex) {
			System.out.println("CalneTraSesBean-->" + strFunName + "-->strSql=" + strSql);
			log.writeLog("ERROR", strCommonIP, strCommonUser, "CalneTraSesBean", strFunName, ex.getMessage());
			throw new EJBException(ex.getMessage());
		} finally {
			try {
				dbManipulation.disConnect();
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

				
				contractdate = salechanceinfo.getC_contractdate();
				if(contractdate==null)
					contractdate="";
				else
					contractdate = contractdate.trim();

				amt = salechanceinfo.getC_amt();
				if(amt==null)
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
					
					
					
					
					c_goodnam = salechanceinfo.getGoonam();
					if(c_goodnam==null)
						c_goodnam="";
					else
						c_goodnam = c_goodnam.trim();
				

				strSql.append("update ");
				strSql.append(tenantID).append(".tba_calnetra "); 
				strSql.append("set ");
				
				strSql.append("      c_user         ='").append(sqlText(user)).append("', ");
				strSql.append("      c_gesnum       ='").append(sqlText(gesnum)).append("', ");
				strSql.append("      c_subject      ='").append(sqlText(subject)).append("', ");
				strSql.append("      c_contractdate ='").append(sqlText(contractdate)).append("', ");

				strSql.append("      c_amt          ='").append(sqlText(amt)).append("', ");
				strSql.append("      c_stageid      ='").append(sqlText(stageid)).append("', ");
				strSql.append("      c_possibility  ='").append(sqlText(possibility)).append("', ");
				strSql.append("      c_status  ='").append(sqlText(status)).append("', ");
				strSql.append("      c_remark       ='").append(sqlText(remark)).append("', ");
				strSql.append("      c_finddate     ='").append(sqlText(c_finddate)).append("', ");
				strSql.append("      c_goodnam     ='").append(sqlText(c_goodnam)).append("', ");
				

				if(!old_stageid.equals(stageid))	
					strSql.append("  c_stagedate    =").append("getdate(), ");

				strSql.append("      c_updatedate   =").append("getdate() ");

			
				strSql.append("where ");
				strSql.append("      c_id           ='").append(sqlText(id)).append("' ");
				
				upflg = dbManipulation.execUpdate(strSql.toString());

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

						strSqlSalestage.append("'").append(sqlText(id)).append("'").append(",");
						strSqlSalestage.append("'").append(sqlText(stageid)).append("'").append(",");
						strSqlSalestage.append("'").append(sqlText(possibility)).append("'").append(",");
						strSqlSalestage.append("'").append(sqlText(remark)).append("'").append(",");
						strSqlSalestage.append("getdate() ");
						strSqlSalestage.append(") ");	   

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
				dbManipulation.disConnect();
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
	   	return upflg;
    }

/************************加入一个销售机会阶段******************************************************************************************************************************
 */
	public boolean addOneSaleStage(String tenantID, SaleStageBean salestageinfo) {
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
					dbManipulation.disConnect();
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
    	String strFunName="delSaleStageList";
        
    	DBManipulation1 dbManipulation = null ;
		String strSql = "";
		boolean addflg   = false;

		try {
			if(tenantID==null || tenantID.equals(""))
				tenantID = "DBA";
			dbManipulation= new DBManipulation1("usr",tenantID);


			for (int i=0; i<stageID.length; i++)
			{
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
				dbManipulation.disConnect();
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
				dbManipulation.disConnect();
			} catch (Exception e) {
				throw new EJBException(e.getMessage());
			}
		}
		return upflg;
  }

    private static String sqlText(String value)
    {
        if (value == null)
            return null;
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

    private static String sqlNumber(String value)
    {
        String trimmed = value.trim();
        new BigDecimal(trimmed);
        return trimmed;
    }

}
