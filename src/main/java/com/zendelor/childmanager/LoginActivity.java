/*
 * Runs the app's entry screen. On first launch it requires acceptance of a terms dialog, then
 * either jumps straight to the home screen of the saved role or shows a two-page pager with parent
 * login and registration. Login, registration and the account lookup for password recovery each
 * run as an AsyncTask: it builds a query, fetches the reply text through TextFetcher on a
 * background thread, and reads the reply on the UI thread. All paths share the "pro_setting"
 * preferences (keys "agree", "type", "u", "p", "child_pw", "teach") with the static MyApp fields
 * that later screens read. The child option never contacts the server; it only stores a local
 * switch password and type 1.
 */
package com.zendelor.childmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.appcompat.app.AppCompatActivity;

import app.update.TextFetcher;
import common.security.password.encoding.PasswordEncoder;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

//登录、注册Activity

public class LoginActivity extends AppCompatActivity
{
	public ViewPager viewPager;//分页
	/**
	 * Index 0 is the login page and index 1 the registration page; the setCurrentItem(0) and
	 * setCurrentItem(1) calls in the tab listeners depend on this order.
	 */
	public List<View> pages=new ArrayList<>();//分页列表
	public ImageView bannerImage;//顶部图像
	public EditText loginUsername,loginPassword,question,answer,registerUsername,registerPassword,registerPasswordConfirm;//用户名、密码、找回问题和答案输入框
	public TextView loginTab,registerTab;//登录页、注册页选项卡
	public CheckBox agreeCheckBox;//同意条款勾选框
	
	
	@Override
    public void onCreate(Bundle b)
	{
		super.onCreate(b);
		// Every read and write in this class goes through this one private preferences file, so
		// the keys must stay consistent across onCreate and the three tasks.
		final SharedPreferences prefs=getSharedPreferences("pro_setting", MODE_PRIVATE);
		// Only the presence of "agree" is checked, not its value, so the dialog stops appearing
		// once the positive button has stored anything under that key.
		if(!prefs.contains("agree"))
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			// Not cancelable, so back presses and outside taps cannot dismiss it; the user must
			// choose one of the two buttons.
			builder.setCancelable(false);
			View view=getLayoutInflater().inflate(R.layout.agree,null);
			
			view.findViewById(R.id.a).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						startActivity(new Intent(LoginActivity.this,DActivity.class));
					}
				});
			view.findViewById(R.id.b).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						startActivity(new Intent(LoginActivity.this,CActivity.class));
					}
					
				});
			builder.setView(view);
			builder.setPositiveButton("同意", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface p1, int p2)
					{
						p1.dismiss();
						SharedPreferences.Editor editor=prefs.edit();
						editor.putInt("agree",1);
						editor.commit();
					}
			});

			builder.setNegativeButton("关闭", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface p1, int p2)
					{
						// Declining ends the whole process, so no part of the app can be used
						// without agreement.
						System.exit(0);
					}
				});
			AlertDialog dialog=builder.create();
			// show() does not block, so onCreate keeps going and builds the rest of the screen
			// under the dialog.
			dialog.show();
			
		}
		//已选择过身份则直接进入对应界面
		if(prefs.contains("type"))
		{
			// The key exists here, so the -1 default is not used; 1 opens the child screen and 0
			// the parent screen, and any other stored value starts nothing but still finishes.
			MyApp.accountStatus=prefs.getInt("type",-1);
			if(MyApp.accountStatus==1)
			{
				startActivity(new Intent(LoginActivity.this,MainActivity.class));
			}
			else if(MyApp.accountStatus==0)
			{
				// Parent credentials come back from "u" and "p" straight into MyApp, with no new
				// server check on this path.
				MyApp.username=prefs.getString("u","");
				MyApp.password=prefs.getString("p","");
				startActivity(new Intent(LoginActivity.this,ParentMainActivity.class));
			}
			// finish() does not return from onCreate, so the pager setup below still runs on the
			// finishing activity.
			finish();
		}
		setContentView(R.layout.activity_login);
		// Both pages are inflated without a parent; LoginPagerAdapter attaches them to the pager
		// and detaches them again.
		View page=getLayoutInflater().inflate(R.layout.viewpager,null);
		View page1=getLayoutInflater().inflate(R.layout.viewpager1,null);
		pages.clear();
		pages.add(page);
		pages.add(page1);
		viewPager=findViewById(R.id.viewpager);
		
		page.findViewById(R.id.teach).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View p1)
				{
					// Only items 0 and 1 open an activity; picking the third item just closes the
					// list.
					String strings[]={"华为手机设置教程","小米手机设置教程","其他手机参考前面2个教程设置"};
					AlertDialog.Builder builder=new AlertDialog.Builder(LoginActivity.this);
					builder.setTitle("设置教程");
					builder.setIcon(R.mipmap.ic_launcher);
					builder.setItems(strings, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface p1, int p2)
							{
								p1.dismiss();
								SharedPreferences.Editor e=prefs.edit();
								// "teach" is stored as true whichever item is picked, including
								// the third.
								e.putBoolean("teach",true);
								e.commit();
								if(p2==0)
								{
									startActivity(new Intent(LoginActivity.this,HuaWeiActivity.class));
								}
								else if(p2==1)
								{
									startActivity(new Intent(LoginActivity.this,XiaomiActivity.class));
								}
								
							}
						});
					builder.setPositiveButton("关闭", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface p1, int p2)
							{
								p1.dismiss();
							}
						});
					AlertDialog dialog=builder.create();
					dialog.show();
				}
			});
		loginUsername=page.findViewById(R.id.username);
		loginPassword=page.findViewById(R.id.pw);
		page.findViewById(R.id.login).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					final String username=loginUsername.getText().toString();
					final String password=loginPassword.getText().toString();
					// Login checks only for empty fields; the length rules are applied only at
					// registration.
					if(username.length() == 0)
					{
						Toast.makeText(LoginActivity.this, "请输入注册账号", Toast.LENGTH_SHORT).show();
					}
					else if(password.length() == 0)
					{
						Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
					}
					else
					{
						// A new task is created on each click because an AsyncTask instance can be
						// executed only once.
						new LoginTask().execute(username, password);
					}
				}	
			});
		registerTab=page.findViewById(R.id.tab1);
		registerTab.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					viewPager.setCurrentItem(1);
				}	
			});
		loginTab=page1.findViewById(R.id.tab);
		// findViewById returns null when viewpager1 has no view with this id; the guard then skips
		// the listener and leaves the swipe as the only way back.
		if(loginTab!=null)
		{
			loginTab.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						viewPager.setCurrentItem(0);
					}	
				});
		}
		// These ids match those on the login page, but the lookups run on page1, so they return
		// the registration page's own fields.
		registerUsername=page1.findViewById(R.id.username);
		registerPassword=page1.findViewById(R.id.pw);
		registerPasswordConfirm=page1.findViewById(R.id.pw1);
		question=page1.findViewById(R.id.question);
		answer=page1.findViewById(R.id.answer);
		// Recovery reuses the registration username field as the account to look up.
		page1.findViewById(R.id.forget).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if(registerUsername.getText().toString().length()==0)
				{
					Toast.makeText(LoginActivity.this, "请输入账号", Toast.LENGTH_SHORT).show();
				}
				else
				{
					new ForgetTask().execute(registerUsername.getText().toString());
				}
				}
		});
		page1.findViewById(R.id.policy).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(LoginActivity.this,PolicyActivity.class));
			}	
		});
		agreeCheckBox=(CheckBox)page1.findViewById(R.id.agree);
		page1.findViewById(R.id.register).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				final String username=registerUsername.getText().toString();
				String password=registerPassword.getText().toString();
				String passwordConfirm=registerPasswordConfirm.getText().toString();
				final String q=question.getText().toString();
				final String a=answer.getText().toString();
				// The first failing check shows its toast and stops. For example, "abc" with a
				// valid password gets the 4-character message, and a password is accepted only at
				// 5 to 16 characters inclusive.
				if(username.length()==0)
				{
					Toast.makeText(LoginActivity.this, "请输入注册账号", Toast.LENGTH_SHORT).show();
				}
				else if(username.length()<4)
				{
					Toast.makeText(LoginActivity.this, "账号不能少于4个字符", Toast.LENGTH_SHORT).show();
				}
				else if(password.length()==0)
				{
					Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
				}
				else if(password.length()>16)
				{
					Toast.makeText(LoginActivity.this, "密码不能超过16个字符", Toast.LENGTH_SHORT).show();
				}
				else if(password.length()<5)
				{
					Toast.makeText(LoginActivity.this, "密码不能少于5个字符", Toast.LENGTH_SHORT).show();
				}
				else if(passwordConfirm.length()==0)
				{
					Toast.makeText(LoginActivity.this, "请重复输入密码", Toast.LENGTH_SHORT).show();
				}
				else if(!password.equals(passwordConfirm))
				{
					Toast.makeText(LoginActivity.this, "2次输入的密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
				}
				else if(q.length()==0)
				{
					Toast.makeText(LoginActivity.this, "请输入找回密码问题", Toast.LENGTH_SHORT).show();
				}
				else if(a.length()==0)
				{
					Toast.makeText(LoginActivity.this, "请输入找回密码答案", Toast.LENGTH_SHORT).show();
				}
				else if(!agreeCheckBox.isChecked())
				{
					Toast.makeText(LoginActivity.this, "请阅读并勾选同意免责条款", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// RegisterTask reads p1[0] to p1[3] in this order: username, password,
					// question, answer.
					new RegisterTask().execute(username,password,q,a);
				}
			}	
		});
		bannerImage=findViewById(R.id.f);
		WindowManager wm=getWindowManager();
		DisplayMetrics outMetrics=new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		int width=outMetrics.widthPixels;
		ViewGroup.LayoutParams lp=bannerImage.getLayoutParams();//获得ImageView当前的布局参数
		lp.width=width;
		// The banner keeps a 10:3 shape; on a 1080-pixel-wide screen the height becomes 324, and
		// the int cast truncates any fraction.
		lp.height=(int)(width*0.3);
		bannerImage.setLayoutParams(lp);//设置当前的布局参数
		// The adapter is set only after both pages are in the list, because getCount reads its
		// size.
		viewPager.setAdapter(new LoginPagerAdapter());
		page.findViewById(R.id.go).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					final AlertDialog dialog;
					AlertDialog.Builder builder=new AlertDialog.Builder(LoginActivity.this);
				    builder.setTitle("设置孩子切换身份密码");
					builder.setIcon(R.mipmap.ic_launcher);
					LayoutInflater inflater=LayoutInflater.from(getApplicationContext());
					View view=inflater.inflate(R.layout.dialog_ps,null);
					final EditText editText=view.findViewById(R.id.name);
					builder.setView(view);
					builder.setCancelable(false);
					// The dialog is created before the button listeners so that they can capture
					// the final variable and cancel it.
					dialog=builder.create();
					view.findViewById(R.id.a).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v)
							{
								dialog.cancel();
							}
	
					});
					view.findViewById(R.id.b).setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v)
							{
								// Any non-empty text is accepted as the child password; no length
								// rule applies.
								String s=editText.getText().toString();
								if(s.length()==0){
									Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
								}
								else
								{
								// Once type 1 and child_pw are saved, the next launch takes the
								// type check in onCreate and goes straight to MainActivity.
								SharedPreferences.Editor editor=getSharedPreferences("pro_setting",MODE_PRIVATE).edit();
								editor.putInt("type",1);
								editor.putString("child_pw",s);
								editor.commit();
								MyApp.accountStatus=1;
								dialog.cancel();
								startActivity(new Intent(LoginActivity.this,MainActivity.class));
								finish();}
							}
							
					});
					dialog.show();
				}
				});
	}
	public class LoginPagerAdapter extends PagerAdapter
	{
	
		@Override
		public int getCount()
		{
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// An identity comparison is enough because instantiateItem returns the page view
			// itself as the key object.
			return view==object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View page=pages.get(position);
			// The same two view objects are reused, and addView throws if a view still has a
			// parent, so destroyItem must remove a page before it is added again.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView((View)object);
		}
	}
	/**
	 * Uses the raw AsyncTask type, so arguments arrive as Object[] and the outcome is passed
	 * through the result field instead of the return value.
	 */
	public class LoginTask extends AsyncTask
	{
		public String result="";
		public String username="";
		public String password="";
		
		@Override
		public Object doInBackground(Object[] p1)
		{
			username=p1[0].toString();
			password=p1[1].toString();
			try
			{
			// The username is URL-encoded, while the password goes into the query as the string
			// returned by PasswordEncoder.encode.
			result=TextFetcher.getInstance().fetchText("roleVerification.php?u="+URLEncoder.encode(username,"UTF-8")+"&p="+PasswordEncoder.encode(password)+"&token=11111");
			}
			catch(IOException exception)
			{
				exception.printStackTrace();
				// An IO failure becomes the "timeout" marker that onPostExecute matches.
				result="timeout";
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Object p1)
		{
			super.onPostExecute(p1);
			// The markers are tested in order, and any reply that contains none of "no_exists",
			// "false" or "timeout" is treated as success.
			if(result.contains("no_exists"))
			{
				Toast.makeText(LoginActivity.this, "用户名不存在", Toast.LENGTH_SHORT).show();
				MyApp.username="";
				MyApp.password="";
				MyApp.vipLevel=0;
				SharedPreferences.Editor editor=getSharedPreferences("pro_setting",MODE_PRIVATE).edit();
				editor.remove("u");
				editor.remove("p");
				editor.commit();
			}
			else if(result.contains("false"))
			{
				Toast.makeText(LoginActivity.this, "登录失败，请检查账号和密码！", Toast.LENGTH_SHORT).show();
				MyApp.username="";
				MyApp.password="";
				MyApp.vipLevel=0;
				SharedPreferences.Editor editor=getSharedPreferences("pro_setting",MODE_PRIVATE).edit();
				editor.remove("u");
				editor.remove("p");
				editor.commit();
			}
			else if(result.contains("timeout"))
			{
				Toast.makeText(LoginActivity.this, "网络超时！", Toast.LENGTH_SHORT).show();
				MyApp.username="";
				MyApp.password="";
				MyApp.vipLevel=0;
				SharedPreferences.Editor editor=getSharedPreferences("pro_setting",MODE_PRIVATE).edit();
				editor.remove("u");
				editor.remove("p");
				editor.commit();
			}
			else
			{
				MyApp.username=username;
				MyApp.password=password;
				// A successful reply is read as a number before the first "-"; for example, "2-x"
				// sets vipLevel to 2. A reply with a non-numeric prefix throws
				// NumberFormatException on the UI thread.
				MyApp.vipLevel=Integer.parseInt(result.split("-")[0]);
				MyApp.accountStatus=0;
				final SharedPreferences.Editor editor=getSharedPreferences("pro_setting",MODE_PRIVATE).edit();
				// Storing "u", "p" and type 0 lets the next launch skip the login page through
				// onCreate.
				editor.putString("u",username);
				editor.putString("p",password);
				editor.putInt("type",0);
				editor.commit();
				startActivity(new Intent(LoginActivity.this,ParentMainActivity.class));
				finish();
			
			}
		}
		
	}
	public class ForgetTask extends AsyncTask
	{
		public String result="";
		public String username="";
	    
		@Override
		public Object doInBackground(Object[] p1)
		{
			username=p1[0].toString();
			try
			{
			// The reply is expected to be empty for an unknown user and to be the account's
			// recovery question otherwise.
			result=TextFetcher.getInstance().fetchText("userExistsVerification.php?u="+URLEncoder.encode(username,"UTF-8")+"&token=11111");
			}
			catch(IOException exception)
			{
				exception.printStackTrace();
				// null marks a network failure, which is kept apart from an empty reply meaning
				// that no such user exists.
				result=null;
			}
			return null;
		}

		@Override
		public void onPostExecute(Object p1)
		{
			super.onPostExecute(p1);
			if(result==null)
			{
				Toast.makeText(LoginActivity.this, "网络超时！", Toast.LENGTH_SHORT).show();
			}
			else if(result.length()==0)
			{
				Toast.makeText(LoginActivity.this, "用户名不存在", Toast.LENGTH_SHORT).show();
				registerUsername.setText("");
			}
			
			else
			{
				Intent intent=new Intent(LoginActivity.this,ForgetActivity.class);
				// ForgetActivity receives the question under "q" and the account under "u".
				intent.putExtra("q",result);
				intent.putExtra("u",username);
				startActivity(intent);
			}
		}
		
	}
	public class RegisterTask extends AsyncTask
	{
		public String result="";
		public String username="";
		public String password="";

		@Override
		public Object doInBackground(Object[] p1)
		{
			username=p1[0].toString();
			password=p1[1].toString();
			String q=p1[2].toString();
			String a=p1[3].toString();
			try
			{
			// The type sent is whatever MyApp.accountStatus holds when the task runs, which
			// depends on earlier paths through this class.
			result=TextFetcher.getInstance().fetchText("registerVerification.php?u="+URLEncoder.encode(username,"UTF-8")+"&p="+PasswordEncoder.encode(password)+"&q="+URLEncoder.encode(q,"UTF-8")+"&a="+URLEncoder.encode(a,"UTF-8")+"&type="+MyApp.accountStatus+"&token=11111");
			}
			catch(IOException exception)
			{
			 exception.printStackTrace();
			 result="timeout";
			}
			return null;
		}

		@Override
		public void onPostExecute(Object p1)
		{
			super.onPostExecute(p1);
			// "exists" is tested first, so a reply carrying it is reported as a taken name even if
			// it also contains "true". A reply with none of the four markers shows nothing.
			if(result.contains("exists"))
			{
				Toast.makeText(LoginActivity.this, "注册失败，用户名已存在", Toast.LENGTH_SHORT).show();
				registerUsername.setText("");
			}
			else if(result.contains("false"))
			{
				Toast.makeText(LoginActivity.this, "注册失败！", Toast.LENGTH_SHORT).show();
			   
			}
			else if(result.contains("timeout"))
			{
				Toast.makeText(LoginActivity.this, "网络超时！", Toast.LENGTH_SHORT).show();
			}
			else if(result.contains("true"))
			{
			
				final SharedPreferences.Editor editor=getSharedPreferences("pro_setting",MODE_PRIVATE).edit();
				editor.putString("u",username);
				editor.putString("p",password);
			    editor.putInt("type",0);
				editor.commit();
				MyApp.username=username;
				MyApp.password=password;
				// A new account always starts at vipLevel 0 locally, without reading a level from
				// the reply.
				MyApp.vipLevel=0;
				MyApp.accountStatus=0;
				Toast.makeText(LoginActivity.this, "注册成功！", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(LoginActivity.this,ParentMainActivity.class));
				finish();
			
			}
		
		}
	
	}
}
