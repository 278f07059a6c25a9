/*
 * Applies declarative transactions to service methods by method-name prefix instead of by
 * annotation. txAdvice maps read prefixes such as list, find and get to a read-only attribute.
 * Write prefixes such as add, update and delete get a read-write attribute that rolls back on any
 * Exception, and both are wrapped with the injected transaction manager. txAdviceAdvisor binds
 * that interceptor to a pointcut over service packages, so a matching call runs in the chosen
 * transaction, and a method matching no prefix gets no transaction attribute.
 */
package com.norletra.spring.component;

import java.util.Collections;

import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;
import org.springframework.transaction.interceptor.NameMatchTransactionAttributeSource;
import org.springframework.transaction.interceptor.RollbackRuleAttribute;
import org.springframework.transaction.interceptor.RuleBasedTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * Description: service层切入事务，按方法名前缀配置只读或读写事务 <br>
 */
public class ServiceTransactional {

	@Autowired
	private PlatformTransactionManager	transactionManager;

	@Bean
	public Advisor txAdviceAdvisor() {
		AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
		// 切进去该包所有class
		pointcut.setExpression("execution(* com.norletra..*.service..*.*(..))");
		return new DefaultPointcutAdvisor(pointcut, txAdvice());
	}

	@Bean
	public TransactionInterceptor txAdvice() {
		NameMatchTransactionAttributeSource source = new NameMatchTransactionAttributeSource();
		// 只读事务，不做更新操作
		DefaultTransactionAttribute readAttr = new DefaultTransactionAttribute();
		// REQUIRED joins a caller's transaction when one exists, so a read called from a write
		// method shares the write transaction rather than starting a read-only one.
		readAttr.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
		readAttr.setReadOnly(true);

		// Patterns are plain prefixes with a trailing star, so a method named countryList would
		// also match count* and become read-only.
		source.addTransactionalMethod("list*", readAttr);
		source.addTransactionalMethod("find*", readAttr);
		source.addTransactionalMethod("get*", readAttr);
		source.addTransactionalMethod("query*", readAttr);
		source.addTransactionalMethod("count*", readAttr);

		// 发生异常时回滚
		RuleBasedTransactionAttribute writeAttr = new RuleBasedTransactionAttribute();
		// Rolling back on Exception covers checked exceptions too, which the default rule used by
		// readAttr does not roll back on.
		writeAttr.setRollbackRules(Collections.singletonList(new RollbackRuleAttribute(Exception.class)));
		writeAttr.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

		source.addTransactionalMethod("add*", writeAttr);
		source.addTransactionalMethod("insert*", writeAttr);
		source.addTransactionalMethod("create*", writeAttr);
		source.addTransactionalMethod("save*", writeAttr);
		source.addTransactionalMethod("update*", writeAttr);
		source.addTransactionalMethod("modify*", writeAttr);
		source.addTransactionalMethod("delete*", writeAttr);
		source.addTransactionalMethod("remove*", writeAttr);
		// Matches any name starting with set, such as settle, so those methods also get a write
		// transaction.
		source.addTransactionalMethod("set*", writeAttr);
		source.addTransactionalMethod("exec*", writeAttr);

		return new TransactionInterceptor(transactionManager, source);
	}
}
